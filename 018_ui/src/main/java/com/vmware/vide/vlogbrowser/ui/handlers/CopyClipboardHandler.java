/*
 * Copies from the active log browser editor's table to the clipboard, and the viewer's
 * copyClipboard decides what is copied. The command does nothing for other editors or when the
 * editor has no viewer.
 */
package com.vmware.vide.vlogbrowser.ui.handlers;

import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class CopyClipboardHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor instanceof LogBrowserEditor) {
			LogBrowserEditor vlbEditor = (LogBrowserEditor) editor;
			LogTableViewer myLogTableViewer = vlbEditor.getLogTableViewer();
			// A null viewer ends the command silently.
			if (myLogTableViewer == null) {
				return null;
			}
			myLogTableViewer.copyClipboard();
		}
		return null;
	}

}
