package com.vmware.vide.utils.ui;

import com.vmware.vide.utils.local.CLIListener;
import com.vmware.vide.utils.local.CLIServerProcess;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Runs a command in a background job and optionally echoes its output to a named console.
 */
public class CLIHelper {

	private MessageConsole console;
	private MessageConsoleStream consoleStream;
	protected CLIServerProcess process;

	/**
	 * Returns the MessageConsole with this name if one exists, otherwise creates and registers
	 * one. The name must not be null.
	 */
	public static MessageConsole getConsole(String name) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();

		IConsoleManager conMan = plugin.getConsoleManager();

		IConsole[] existing = conMan.getConsoles();

		for (int i = 0; i < existing.length; i++)
			if (existing[i] instanceof MessageConsole && name.equals(existing[i].getName()))
				return (MessageConsole) existing[i];

		MessageConsole myConsole = new MessageConsole(name, null);
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;
	}

	/**
	 * Helper function to asynchronously run a command and optionally display its
	 * output into console
	 * 
	 * @param cmd
	 *            : Command to be run
	 * @param prompt
	 *            : Prompt to be showned on Job progress monitor
	 * @param cmdDir
	 *            : Directory to run the command in (temp directory if empty)
	 * @param consoleName
	 *       : Name of the console used for command output, null to disable output
	 * @param onEnd
	 *         : Functionality to be executed after the command has ended. This
	 *         functionality will be run after the command is over (failed or
	 *         not)
	 * @return the job running the command, not yet scheduled
	 */
	public Job createCLIConsoleJob(final String cmd, String prompt, String cmdDir, String consoleName, final Runnable onEnd) {
		// Each call replaces process, so getCLIProcess returns the one from the latest call.
		final CLIServerProcess jobProcess = new CLIServerProcess();
		process = jobProcess;

		// Create console if specified
		if (consoleName != null) {
			CLIListener cliListener = new CLIListener() {
				public void onLineReceived(final String line) {
					if (line == null) {
						return;
					}
					// Lines arrive off the UI thread. By the time this runs, the stream may
					// already be closed, hence the check.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							if (!consoleStream.isClosed()) {
								consoleStream.println(line);
							}
						}
					});
				}
			};
			// An empty name uses the standard console view id as the console name.
			if (consoleName.isEmpty()) {
				consoleName = IConsoleConstants.ID_CONSOLE_VIEW;
			}
			console = getConsole(consoleName);
			consoleStream = console.newMessageStream();
			process.addStderrListener(cliListener);
			process.addStdoutListener(cliListener);

		}
		// With no directory given, the command runs in java.io.tmpdir.
		if ((cmdDir == null) || (cmdDir.isEmpty())) {
			cmdDir = System.getProperty("java.io.tmpdir");
		}
		final String finalCmdDir = cmdDir;
		final MessageConsoleStream jobStream = (consoleName != null) ? consoleStream : null;

		Job job = new Job(prompt) {
			protected IStatus run(IProgressMonitor monitor) {
				// This blocks the job thread until the process ends. onEnd then runs on the job
				// thread, not the UI thread.
				jobProcess.runServer(cmd, finalCmdDir);
				jobProcess.waitProcess(monitor);

				if (onEnd != null) {
					onEnd.run();
				}

				// The stream is closed only after onEnd. Lines still queued after that are dropped
				// by the isClosed check.
				if ((jobStream != null) && (!jobStream.isClosed())) {
					try {
						jobStream.close();
					} catch (IOException e) {
					}
				}
				// OK is returned whatever the command's outcome.
				return Status.OK_STATUS;
			}
		};
		return job;
	}

	public CLIServerProcess getCLIProcess() {
		return process;
	}
}
