package com.vmware.vide.vlogbrowser.ui.handlers;

import com.vmware.vide.utils.resource.ResourceUtils;
import com.vmware.vide.vlogbrowser.core.ILogBrowserManager;
import com.vmware.vide.vlogbrowser.core.LogBrowserPlugin;
import com.vmware.vide.vlogbrowser.core.script.recorder.ScriptRecorderManager;
import com.vmware.vide.vlogbrowser.ui.EditorUtils;
import com.vmware.vide.vlogbrowser.ui.LogBrowserUiPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.State;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles logbrowser script recording commands.
 */
public class RecordingToggleHandler extends AbstractHandler {
	private static final Logger logger = LoggerFactory
			.getLogger(RecordingToggleHandler.class);

	// Widget data key holding the image this handler created for a tool item.
	private static final String IMAGE_KEY = RecordingToggleHandler.class.getName() + ".image";

	/**
	 * Adjusts the recording state, will toggle on/off the recording for Log
	 * Browser scripts. Also will update the icon within the
	 * toolbar for the appropriate start and stop recording actions.
	 * 
	 * If the recording is being stopped, will additionally do a file refresh
	 * on the output file so that an event is generated,
	 * launches a message dialog indicating where output file is located
	 * 
	 * If the recording is being started, then will prompt for a location to
	 * save the generated logbrowser script, defaulting to a location in the
	 * Workbench so that the file will be available inside Eclipse.  Please
	 * note that the save dialog does not create the file, so it must be
	 * created manually.
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			// Dialogs are parented on the active editor's shell when there is one, else on the
			// active window's shell. Getting the window throws ExecutionException if there is
			// none.
			Shell parentShell = null;
			IEditorPart editor = HandlerUtil.getActiveEditor(event);
			if (editor != null) {
				parentShell = editor.getSite().getShell();
			} else {
				IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
				parentShell = window.getShell();
			}
			
			// determine if we are starting or stopping the recording process
			Command command = event.getCommand();
			// getCommandState already inverts the stored toggle state. Every branch below writes
			// the state again, so the final value is set there, not here.
			boolean isRecording = getCommandState(command);
			Object trigger = event.getTrigger();

			if (isRecording) {
				// stop the recording
				logger.info("stopping log browser script recording");

				// The state is written only after stopRecording returns. The returned path is used
				// for the refresh and the message.
				String scriptFileAbsolutePath = ScriptRecorderManager
						.getInstance().stopRecording(null);
				setCommandState(trigger, command, !isRecording);

				// refresh the output file directory so that an event is
				// generated
				ResourceUtils.refreshFileParent(scriptFileAbsolutePath, null);

				String message = "Recording stopped.  Script is available at "
						+ scriptFileAbsolutePath + ".";
				MessageDialog.openInformation(parentShell,
						"Log Browser script recording", message);
			} else {
				// start the recording
				logger.info("starting log browser script recording");

				ILogBrowserManager lbManager = LogBrowserPlugin.getDefault()
						.getLogBrowserManager();

				FileDialog fileDialog = new FileDialog(parentShell, SWT.SAVE);
				fileDialog.setText("Select a file to save generated script contents");

				// start finding the most appropriate directory to help user

				// first, search for absolute path of a log config file
				String cfgFilePath = EditorUtils.getCurrentFileRealPath();
				// The start directory is tried in this order: the open config file's folder, the
				// selected container, the recent localhost folder, then the workspace root.
				if (cfgFilePath != null && !cfgFilePath.isEmpty()) {
					String cfgParentStr = (new File(cfgFilePath)).getParent();
					fileDialog.setFilterPath(cfgParentStr);
				} else {
					// search for any given resource
					String currentlySelectedContainerAbsolutePath = EditorUtils.getCurrentSelectedContainerPath();
					if (currentlySelectedContainerAbsolutePath != null) {
						fileDialog.setFilterPath(currentlySelectedContainerAbsolutePath);
					} else {
						// fallback to last directory location
						String recentDir = lbManager
								.getRecentHostDir("localhost");
						if (recentDir != null && !recentDir.isEmpty()) {
							fileDialog.setFilterPath(recentDir);
						} else {
							// Fall Back to save script to the root of
							// workspace directory
							URI workspaceUri = ResourcesPlugin.getWorkspace()
									.getRoot().getLocationURI();
							String workspacePathString = (new File(workspaceUri))
									.getAbsolutePath();
							fileDialog.setFilterPath(workspacePathString);
						}
					}
				}
				fileDialog.setFileName("lb-script.sh");
				fileDialog.setFilterExtensions(new String[] { "*.sh;*.bat" });

				// This blocks until a file has been created at the chosen path or the user
				// cancels.
				File selectedScriptFile = getNewScriptFile(fileDialog);
				// if there is a valid file selected, start the recorder
				if (selectedScriptFile != null) {
					// preserve the last selected output location
					lbManager.setRecentHostDir("localhost",
							selectedScriptFile.getParent());

					ScriptRecorderManager.getInstance().startRecording(
							selectedScriptFile);
					setCommandState(trigger, command, true);
				} else {
					// Cancelling writes false. This undoes the inversion made by getCommandState
					// and restores the start icon on a toolbar trigger.
					setCommandState(trigger, command, false);
				}
			}
			return null;
		} catch (Exception e) {
			// Every failure is logged and rethrown as ExecutionException.
			String message = "Unhandled Exception in log browser recording handler: "
					+ e.getMessage();
			logger.error(message, e);
			throw new ExecutionException(message, e);
		}
	}

	/**
	 * Reads the boolean toggle state and flips it in place, returning the value from before the
	 * flip. Throws ExecutionException when the state is missing or not a Boolean.
	 */
	private static boolean getCommandState(Command command) throws ExecutionException {
		State state = command.getState("org.eclipse.ui.commands.toggleState");
		if (state == null)
			throw new ExecutionException("The command does not have a toggle state");
		if (state.getValue() instanceof Boolean == false)
			throw new ExecutionException("The command's toggle state doesn't contain a boolean value");
		boolean oldValue = (Boolean) state.getValue();
		state.setValue(Boolean.valueOf(!oldValue));
		return oldValue;
	}
	
	/**
	 * Writes the toggle state, then swaps the toolbar icon. Applies the same checks as
	 * getCommandState.
	 */
	private static void setCommandState(Object trigger, Command command, boolean isRecording) throws ExecutionException {
		State state = command.getState("org.eclipse.ui.commands.toggleState");
		if (state == null)
			throw new ExecutionException("The command does not have a toggle state");
		if (state.getValue() instanceof Boolean == false)
			throw new ExecutionException("The command's toggle state doesn't contain a boolean value");
		state.setValue(Boolean.valueOf(isRecording));
		setButtonImage(trigger, isRecording);
	}
	
	/**
	 * Only a trigger whose widget is a ToolItem gets a new icon. The stop icon shows while
	 * recording and the start icon otherwise. Other triggers leave the icon unchanged.
	 */
	private static void setButtonImage(Object trigger, boolean isRecording) {
		
		if (trigger instanceof Event) {
			Event e = (Event) trigger;
			if (e.widget instanceof ToolItem) {
				ToolItem ti = (ToolItem) e.widget;
				ImageDescriptor desc;
				if (isRecording) {
					desc = LogBrowserUiPlugin.getImageDescriptor("/icons/stop-record-16x16.png");
				} else {
					desc = LogBrowserUiPlugin.getImageDescriptor("/icons/start-record-16x16.png");
				}
				Image image = desc.createImage();
				Image old = (Image) ti.getData(IMAGE_KEY);
				if (old == null) {
					ti.addDisposeListener(new DisposeListener() {
						@Override
						public void widgetDisposed(DisposeEvent de) {
							Image img = (Image) de.widget.getData(IMAGE_KEY);
							if (img != null && !img.isDisposed()) {
								img.dispose();
							}
						}
					});
				}
				ti.setImage(image);
				ti.setData(IMAGE_KEY, image);
				if (old != null && !old.isDisposed()) {
					old.dispose();
				}
			}
		}
	}

	// prompts for the script file and creates it; returns null if the user
	// cancels
	private File getNewScriptFile(FileDialog fileDialog) {
		String fileName = null;
		boolean done = false;

		// Note that this loop will repeat until:
		// 1. The user cancels out of the dialog
		// 2. The user opts to overwrite an existing file
		// 3. A file is selected that does not overwrite an existing one
		// (in cases 2 and 3, the user will still need to click OK button in
		// FileDialog)
		while (!done) {
			// open returns null on cancel, which ends the loop and makes the method return null.
			fileName = fileDialog.open();
			if (fileName == null) {
				// user pressed cancel in the dialog
				done = true;
			} else {
				File file = new File(fileName);
				if (file.exists()) {
					// Prompt the user, in case they don't want to overwrite it
					MessageBox mb = new MessageBox(fileDialog.getParent(),
							SWT.ICON_WARNING | SWT.YES | SWT.NO);
					mb.setMessage(fileName
							+ " already exists. Do you want to replace it?");
					// Answering No reopens the dialog without touching the file.
					done = (mb.open() == SWT.YES);
				} else {
					// This is definitely a new file
					done = true;
				}
			}

			// fileName should be acceptable - an already existing file name
			// that they agreed to replace,
			// or a valid new file name, or the user canceled out of the dialog
			if (done && fileName != null && !fileName.isEmpty()) {
				File scriptFile = new File(new Path(fileName).toOSString());
				// when the file already exists
				if (scriptFile.exists()) {
					boolean couldDelete = false;
					String errorMessage = null;
					try {
						// An existing file is deleted and created again, so recording starts from
						// an empty file. File.delete reports failure by returning false; the catch
						// only sees runtime errors such as SecurityException.
						couldDelete = scriptFile.delete();
					} catch (Exception e) {
						errorMessage = e.getMessage();
					}
					if (!couldDelete) {
						MessageBox mb = new MessageBox(fileDialog.getParent(),
								SWT.ICON_WARNING | SWT.OK);
						String message = "Unable to delete existing file '"
								+ fileName + "':\n";
						if (errorMessage != null) {
							message += errorMessage;
						} else {
							message += "Perhaps you do not have access to the file?";
						}

						mb.setMessage(message);
						mb.open();
						done = false;
						// Skips the create step and reopens the dialog.
						continue;
					}
				}// if existed
				boolean couldCreateFile = false;
				String errorMessage = null;
				try {
					// createNewFile returns false if a file already exists at the path. Either
					// kind of failure shows a warning and reopens the dialog.
					couldCreateFile = scriptFile.createNewFile();
				} catch (IOException e) {
					errorMessage = e.getMessage();
				}
				if (!couldCreateFile) {
					MessageBox mb = new MessageBox(fileDialog.getParent(),
							SWT.ICON_WARNING | SWT.OK);
					String message = "Unable to create file file '" + fileName
							+ "':\n";
					if (errorMessage != null) {
						message += errorMessage;
					} else {
						message += "Perhaps you do not have access to the directory?";
					}

					mb.setMessage(message);
					mb.open();
					done = false;
				}

			}
		}

		// After the loop, fileName is null only on cancel; otherwise a file exists at this path.
		if (fileName != null && !fileName.isEmpty()) {
			return new File(new Path(fileName).toOSString());
		}
		return null;
	}
	
}
