/*
 * Command handler that asks the active LogBrowserEditor's table viewer to show its current
 * selection; any other editor, or a null viewer, makes it a no-op that returns null.
 */
package com.vmware.vide.vlogbrowser.ui.handlers;

import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowCurrentSelectionHandler extends AbstractHandler {
   public Object execute(ExecutionEvent event) throws ExecutionException {
      IEditorPart editor = HandlerUtil.getActiveEditor(event);
      if (editor instanceof LogBrowserEditor) {
         LogBrowserEditor vlbEditor = (LogBrowserEditor) editor;
         if (vlbEditor.getLogTableViewer() != null) {
            vlbEditor.getLogTableViewer().showCurrentSelection();
         }
      }
      return null;
   }
}
