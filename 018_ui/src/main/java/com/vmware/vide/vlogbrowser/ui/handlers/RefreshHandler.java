/*
 * Runs the refresh command by finding the active editor and, when it is a LogBrowserEditor with a
 * table viewer, scheduling a LogLoadRunner background job that reloads the whole log set. The
 * runner is created with forceReload true. Any other editor, or an editor whose viewer is null,
 * makes the handler a no-op that returns null.
 */
package com.vmware.vide.vlogbrowser.ui.handlers;

import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.runners.LogLoadRunner;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * This class handles the Toolbar button called Refresh
 */
public class RefreshHandler extends AbstractHandler {

   public static final String ERROR_TITLE = "Error: Cannot Perform Refresh Operation";
   
   public static final String ERROR_MESSAGE = "Another refresh or load operation is already in progress.\nPlease wait for it " +
         "to finish.";
   
   public Object execute(ExecutionEvent event) throws ExecutionException {
      IEditorPart editor = HandlerUtil.getActiveEditor(event);
      if (editor instanceof LogBrowserEditor) {
         LogBrowserEditor vlbEditor = (LogBrowserEditor) editor;
         final LogTableViewer myLogTableViewer = vlbEditor.getLogTableViewer();
         // With no viewer there is nothing to reload, so no job is created or scheduled.
         if (myLogTableViewer == null) {
            return null;
         }
         
         // The LogLoadRunner constructor already calls prepareToRun on the viewer's log worker.
         // The schedule call can be held back until the target manager is initialized; see
         // LogLoadRunner.shouldSchedule.
         LogLoadRunner llRunner = new LogLoadRunner(myLogTableViewer, true,
               "Reloading log set from the original source files.");
         llRunner.schedule();
      }
      
      return null;
   }
}
