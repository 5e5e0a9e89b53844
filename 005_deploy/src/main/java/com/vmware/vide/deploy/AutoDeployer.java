package com.vmware.vide.deploy;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.dialogs.IOverwriteQuery;

/**
 * Common class for the auto deployers.
 *
 */
public class AutoDeployer
{
	/**
	 * Status codes for a single operation. OK is 0, and any other value makes run skip the
	 * remaining steps of that operation.
	 */
	private static final int OK = 0;
	
	private static final int ERR_NO_CONNECTION = 1;
	
	private static final int ERR_NO_DIRECTORY = 2;

	private static final int CANCELED = 3;

	private static final int ERR_COMMAND_FAILED = 4;

	private static final int ERR_NO_COMMAND_SERVICE = 5;

	private static final int ERR_NO_TARGET = 6;

	private static final int ERR_NO_TARGET_MANAGER = 7;

	private static final int ERR_COPY_FAILED = 8;

	private static final String PREDEPLOY = ">>> PRE DEPLOY COMMANDS: ";
	
	private static final String COPYING = ">>> COPYING ";
	
	private static final String POSTDEPLOY = ">>> POST DEPLOY COMMANDS: ";

	private static final String DONE = ">>> DONE.";

	private static final String COMMAND = ">>> EXECUTING '";
	
	private static final String COMMAND_END = "'";
	
	// Attributes
	private IAutoDeployOperationsDatabase database;
	private MessageConsole console;
	
	// Construction
	public AutoDeployer(IAutoDeployOperationsDatabase database, MessageConsole console)
	{
		this.database = database;
		this.console = console;
	}
	public AutoDeployer(IAutoDeployOperationsDatabase database)
	{
		this(database, null);
	}
	
	/**
	 * This is the run method. It will check to see if any pre commands need to be run, then 
	 * copy the files to the deploy location and use the same mechanism as the export resources 
	 * operation then run any post commands.
	 */
	public void run(IProgressMonitor monitor)
	{

		AutoDeployOperation[] operations = database.getAutoDeployOperations();
		if(operations == null)
			return;
		
		// Answers ALL for every path, so the copy overwrites existing files and never stops to
		// ask.
		IOverwriteQuery copyAll = new IOverwriteQuery() {
			public String queryOverwrite(String pathString) {
				return ALL;
			}
			};
		
		// Run the pre commands, the copy and the post commands of each operation
		for(AutoDeployOperation operation: operations)
		{
			// An operation with no export data is skipped without any console message.
			IFileDeployExportDataReader exportConfigData = database.getFileDeployExportDataReader(operation.getName());
			if(exportConfigData == null)
				continue;
			
			// Run the pre commands
			int status = runPreCommands(operation, exportConfigData, monitor);
			// A failure skips only this operation's copy and post commands. The loop still goes on
			// to the next operation.
			if(status != OK)
				continue;
			
			// Run the copy operation with a copies overwrite query handler
	    	status = deployFiles(exportConfigData, monitor, copyAll);
			if(status != OK)
				continue;
		
			// DONE is printed after the loop, whether or not any operation failed.
			status = runPostCommands(operation, exportConfigData, monitor);
			if(status != OK)
				continue;
		}
		
		// Done deploying post results to the console
		sendMessageToDeployConsole(DONE, true, false);
	}
	
	/**
	 * When a throwable is given, its message is appended to the text. The console always shows the
	 * result as an error.
	 */
	protected void errorMessage(String message, Throwable e)
	{
		if(e != null)
		{
			message = message + " " + e.getMessage();
			sendMessageToDeployConsole(message, true, true);
		}
		else
		{
			sendMessageToDeployConsole(message, true, true);
		}
	}
	
	/**
	 * Opens and closes a new stream for each message. The console is optional, and every message
	 * is also echoed to standard output, or to standard error when isError is set.
	 */
	private void sendMessageToDeployConsole(String message, boolean isStatusMessage, boolean isError)
	{
		if(console != null)
		{
			try
			{
				MessageConsoleStream stream = console.newMessageStream();
				stream.println(message);
				stream.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		if(isError)
			System.err.println(message);
		else
			System.out.println(message);
	}

	/**
	 * This method will send the pre command to the target.
	 */
	private int runPreCommands(
			AutoDeployOperation operation, 
			IFileDeployExportDataReader exportConfigData,
			IProgressMonitor monitor) 
	{
		String [] commands = operation.getPreCommandList();
		// The header appears only when there are commands. With an empty list, runCommands still
		// validates the destination and looks up the target, so a missing target blocks the copy.
		if(commands.length > 0)
			sendMessageToDeployConsole(PREDEPLOY, true, false);
		return runCommands(exportConfigData, commands, monitor);
	}

	private int runPostCommands(
			AutoDeployOperation operation, 
			IFileDeployExportDataReader exportConfigData,
			IProgressMonitor monitor) 
	{
		String [] commands = operation.getPostCommandList();
		if(commands.length > 0)
			sendMessageToDeployConsole(POSTDEPLOY, true, false);
		return runCommands(exportConfigData, commands, monitor);
	}

	private int runCommands(
			IFileDeployExportDataReader exportConfigData,
			String[] commands, 
			IProgressMonitor monitor) 
	{
		// 1. Use the export-config data to access the full path to the target
		// 2. Send the full path to the target with each command
		// 3. Errors for this operation will be sent to the console for this operation
		int status;
		
		// See that the target exists else create it
		if((status = validateOrCreateDestinationFolder(exportConfigData)) != OK)
			return status;
			
		// Hook the console to the message stream
		CommandOutputConsoleAdaptor commandOutputConsoleAdaptor;
		
		if(console != null)
			commandOutputConsoleAdaptor = new CommandOutputConsoleAdaptor(console);
		else
			commandOutputConsoleAdaptor = null;

		String targetDestination = exportConfigData.getTargetDestination();
		String location;
		
		// Determine the location. This will be the '/xxxx' at the end of the destination after the device name.
		int index = targetDestination.indexOf(":");
		if(index  == -1)
			location = targetDestination;
		else
			location = targetDestination.substring(index + 1);
		
		// Get the target by its name
		ITarget target =
				FileDeployUtilities.getTargetByName(targetDestination);
		if(target == null)
		{
			errorMessage("Cannot get commands service.", null);
			return ERR_NO_TARGET;
		}
				
		ITargetManager tm = TargetManagerPlugin.getTheTargetManager();

		if (tm == null) {
			errorMessage("Cannot get the target manager.", null);
			return ERR_NO_TARGET_MANAGER;
		}
		
		// Run each command on the target
		for(String command: commands)
		{
			try
			{
				// Run the command inside the destination folder
				String cmdLine = "cd \"" + location + "\" && " + command;
				
				sendMessageToDeployConsole(COMMAND + cmdLine + COMMAND_END, true, false);

				int retval = 
						target.executeCommand(cmdLine, commandOutputConsoleAdaptor, monitor);
				// Any non-zero exit value counts as a failure.
				if(retval != 0)
				{
					String message = "Command " + command + " failed returning " + retval + " at " + targetDestination;
					errorMessage(message, null);
					status = ERR_COMMAND_FAILED;
				}
			}
			catch(Exception e)
			{
				String message = "Exception executing command " + command + ". details: " + e.getMessage();
				errorMessage(message, e);
				status = ERR_COMMAND_FAILED;
			}
		}
		
		// Exceptions are caught per command, so the adaptor is always closed before returning.
		if(commandOutputConsoleAdaptor != null)
			commandOutputConsoleAdaptor.close();
		return status;
	}

	private int validateOrCreateDestinationFolder(
			IFileDeployExportDataReader exportConfigData
			) 
	{
		
		// 1. Validate that the target exists else create it
		// 2. Create all missing folders for the target that do not exist
		// 3. Errors are sent to the console and the current deploy operation will be terminated
		
		// Validate that the destination folder exists
		String targetDestination
				= exportConfigData.getTargetDestination();
		String targetType = exportConfigData.getTargetType();
		
		// Creating the target is tried only when the destination is not already valid. The method
		// fails only if both the check and the creation fail.
		if(	!FileDeployUtilities.isValidTarget(targetDestination) &&
			!FileDeployUtilities.createTarget(targetDestination, targetType)) {
			errorMessage("Cannot create the new target: " + targetDestination, null);
			return ERR_NO_CONNECTION;
		}
			
		// The folder must exist and be a directory after the lookup-or-create, or the operation
		// ends with ERR_NO_DIRECTORY.
		File dstFolder = FileDeployUtilities.getFolderOrCreateFullPath(targetDestination);
		if(	dstFolder == null || 
			!dstFolder.exists() || 
			!dstFolder.isDirectory())
		{
			errorMessage("No target directory " + targetDestination, null);
			return ERR_NO_DIRECTORY;

		}		
		return OK;
		
	}

	private int deployFiles(
			IFileDeployExportDataReader exportConfigData,
			IProgressMonitor monitor,
			IOverwriteQuery overwriteQuery
			) 
	{
		List<IResource> resources;
		String destination;
		
		// Get the list of resources from the export config data
		destination = exportConfigData.getTargetDestination();
		resources = exportConfigData.getResources();
		
		// An empty resource list returns OK without validating the destination or copying
		// anything.
		if(resources.size() > 0)
		{
			StringBuilder files = new StringBuilder();
			
			for(IResource r: resources)
			{
				// Builds a comma-separated list of names, e.g. files a.c and b.h give ">>> COPYING
				// a.c,b.h".
				if(files.length() != 0)
					files.append(",");
				files.append(r.getName());
			}
			files.insert(0, COPYING);
			sendMessageToDeployConsole(files.toString(), true, false);
			
			// See that the target exists else create it
			int status = validateOrCreateDestinationFolder(exportConfigData);
			if(status != OK)
				return status;
				
			FileDeployExportOperation op = 
					new FileDeployExportOperation(null, resources, destination, overwriteQuery);
			
			op.setCreateLeadupStructure(exportConfigData.getCreateEntireDirsOption());
			op.setOverwriteFiles(true);
			try
			{
				// Run the operation; a cancel or a failed copy is reported to the console
				op.run(monitor);
			}
			catch (InterruptedException e)
			{
				String message = "Canceled the operation: " + exportConfigData.getName();
				errorMessage(message, e);
				return CANCELED;
			}
			catch (IOException e)
			{
				errorMessage("Copy failed in the operation: " + exportConfigData.getName(), e);
				return ERR_COPY_FAILED;
			}
		}
		return OK;
	}

}
