/*
 * Shows an information dialog with the text the table viewer builds about its loaded log files.
 * The dialog appears only for the active log browser editor and only when that editor has a
 * viewer.
 */
package com.vmware.vide.vlogbrowser.ui.handlers;

import com.vmware.vide.vlogbrowser.ui.dialogs.LogDialog;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class LogInfoHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		Shell shell = window.getShell();
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor instanceof LogBrowserEditor) {
			LogBrowserEditor vlbEditor = (LogBrowserEditor) editor;
			LogTableViewer myLogTableViewer = vlbEditor.getLogTableViewer();
			if (myLogTableViewer == null) {
				return null;
			}
		
				// use customized log dialog
				String logFilesInfoStr = myLogTableViewer.getLogFilesInfoStr();

				// The dialog gets no image, the information type and a single OK button, and the
				// trailing 0 is the index of that only button.
				LogDialog dialog = new LogDialog(shell, "Log File Information",
						null, "Complete information on all loaded log files:",
						MessageDialog.INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0);

				dialog.setMessage(logFilesInfoStr);
				dialog.open();
		}
		return null;
	}

}
