/*
 * Continues a keyword search in the active log browser editor, or opens the find dialog when the
 * table viewer holds no keyword. The keyword is read from the viewer on every run, so whether the
 * dialog appears depends only on what the viewer holds at that moment.
 */
package com.vmware.vide.vlogbrowser.ui.handlers;

import com.vmware.vide.vlogbrowser.ui.dialogs.FindDialog;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class FindNextHandler extends AbstractHandler {

	public static final String DIALOG_TITLE = "Find Keyword";
	public static final String FIND_LABEL = "Find";
	public static final String DIALOG_MESSAGE = "Enter a keyword and click 'Find' to find the next log entry that contains that keyword.";
	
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
			
			String findKeyword = myLogTableViewer.getFindKeyword();
			
			// Null and the empty string both count as no keyword. For example, an empty keyword
			// opens the dialog, while "error" goes straight to findNext with no dialog shown.
			if(findKeyword == null || findKeyword.length() == 0) {
				// this will start the FIND dialog			
				FindDialog findDialog = new FindDialog(shell, findKeyword, myLogTableViewer);				
				findDialog.open();
				
			} else {
				// this will just continue the find
				myLogTableViewer.findNext();
			}
		}
		return null;
	}

}
