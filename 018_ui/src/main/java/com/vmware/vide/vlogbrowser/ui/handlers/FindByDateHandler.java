/*
 * Opens the find-by-date dialog for the active log browser editor. The dialog is seeded with two
 * dates read from the table's selection and gets both the editor and its viewer.
 */
package com.vmware.vide.vlogbrowser.ui.handlers;

import com.vmware.vide.vlogbrowser.ui.dialogs.FindByDateDialog;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import java.util.Date;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class FindByDateHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		Shell shell = window.getShell();
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor instanceof LogBrowserEditor) {
			LogBrowserEditor vlbEditor = (LogBrowserEditor) editor;
			LogTableViewer myLogTableViewer = vlbEditor.getLogTableViewer();
			// A null viewer ends the command before either date is read.
			if (myLogTableViewer == null) {
				return null;
			}
			// The selection is read twice, once with the flag off and once with it on. The dialog
			// receives both results as its actual and adjusted dates.
			Date actualDate = myLogTableViewer.getSelectedDate(false);
			Date adjustedDate = myLogTableViewer.getSelectedDate(true);

			// use customized dialog to host the Find menu
			FindByDateDialog findByDateDialog = new FindByDateDialog(shell,
					actualDate, adjustedDate, vlbEditor, myLogTableViewer);
			findByDateDialog.open();
		}
		return null;
	}

}
