/*
 * Handles the highlight command: for a log browser editor with a table viewer it opens a highlight
 * dialog on the workbench window's shell, seeded with the viewer's highlight text; otherwise it
 * does nothing.
 */
package com.vmware.vide.vlogbrowser.ui.handlers;

import com.vmware.vide.vlogbrowser.ui.dialogs.HighlightDialog;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the highlight dialog for the active log browser editor, starting from the keyword in its
 * highlight box.
 */
public class HighlightHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor instanceof LogBrowserEditor) {
			LogTableViewer myLogTableViewer = ((LogBrowserEditor) editor).getLogTableViewer();
			// Without braces, only the dialog creation depends on this check; the handler returns
			// null either way.
			if (myLogTableViewer != null)
				new HighlightDialog(HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell(),
						myLogTableViewer.getTxtHighlightStr(), myLogTableViewer).open();
		}
		return null;
	}
}
