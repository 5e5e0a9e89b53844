/*
 * Opens the add-log-files dialog for whichever log browser editor is active when the command runs.
 * The dialog gets the window's shell and the editor's table viewer. Nothing happens for any other
 * kind of editor, or while that editor has no table viewer.
 */
package com.vmware.vide.vlogbrowser.ui.handlers;

import com.vmware.vide.vlogbrowser.ui.dialogs.AddLogFilesDialog;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddLogFilesHandler extends AbstractHandler {

	// error text for adding log files while a refresh or load is in progress
	public static final String ERROR_TITLE = "Error: Cannot add more log files";
	public static final String ERROR_MESSAGE = "A refresh or load operation is in progress.\n"
			+ "Please wait for it to finish before adding more log files.";
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The checked lookup throws ExecutionException when no workbench window is active, so any
		// dialog opened later has a parent shell.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		Shell shell = window.getShell();
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor instanceof LogBrowserEditor) {
			LogBrowserEditor vlbEditor = (LogBrowserEditor) editor;
			LogTableViewer myLogTableViewer = vlbEditor.getLogTableViewer();
			// A null viewer ends the command before any dialog is created.
			if (myLogTableViewer == null) {
				return null;
			}
		
			// use customized dialog to host the add log menu
			AddLogFilesDialog addDialog = new AddLogFilesDialog(shell,
					myLogTableViewer);
			addDialog.open();
		}
		// The command framework does not use the handler's return value, so null is returned on
		// every path.
		return null;
	}

}
