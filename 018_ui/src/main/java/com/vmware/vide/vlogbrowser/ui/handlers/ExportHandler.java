/*
 * Opens the export dialog for the active log browser editor, handing the dialog the editor itself
 * rather than its table viewer.
 */
package com.vmware.vide.vlogbrowser.ui.handlers;

import com.vmware.vide.vlogbrowser.ui.dialogs.LogExportDialog;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class ExportHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor instanceof LogBrowserEditor) {
			LogBrowserEditor logBrowserEditor = (LogBrowserEditor) editor;
			// The parent is the display's active shell, not a shell taken from the event's window,
			// and no viewer lookup happens here.
			LogExportDialog exportDialog = new LogExportDialog(Display
					.getDefault().getActiveShell(), logBrowserEditor);
			exportDialog.open();
		}
		return null;
	}

}
