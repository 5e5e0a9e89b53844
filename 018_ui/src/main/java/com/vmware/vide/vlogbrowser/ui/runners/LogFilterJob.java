/*
 * Background job that applies a LogFilter to a LogTableViewer, passing the job's progress monitor
 * into the viewer's updateFilter. Any exception is printed and then shown in an error dialog whose
 * text describes the filter, as built by getFilterMessage. The dialog is posted to the viewer's
 * display with asyncExec, so the job thread does not wait for it. The job returns OK even after a
 * failure.
 */
package com.vmware.vide.vlogbrowser.ui.runners;

import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class LogFilterJob extends Job {
   
   private LogTableViewer viewer;
   private LogFilter filter;
   
   public LogFilterJob(LogTableViewer viewer, LogFilter filter, String title) {
      super(title);
      this.viewer = viewer;
      this.filter = filter;
   }
   
   @Override
   protected IStatus run(final IProgressMonitor monitor) {
      try {
         viewer.updateFilter(monitor, filter);
      }
      catch (Exception e) {
         e.printStackTrace();
         showError("While trying to perform filter operation '" + getFilterMessage() + "' an error occurred: " + e.getMessage());
      }
      return Status.OK_STATUS;
   }
   
   private String getFilterMessage() {
      String filterMsg = "";
      if (!filter.isFilterEnabled()) {
         filterMsg = "Unfiltering...";
      }
      else {
         filterMsg = "Filtering ";
         if (!filter.isJustAKeyword()) {
            filterMsg = filterMsg + "on a filter expression named '" +
                  filter.getName() + "'";
         }
         else {
            // If getFirstKeyword throws, the message stays "Filtering " with no keyword, and the
            // error is still reported.
            try {
               filterMsg = filterMsg + "on keyword '" + filter.getFirstKeyword() + "'";
            }
            catch (Exception e) {
               e.printStackTrace();
            }
         }
         // The suffix is added only for a count above zero. For example, 2 gives " with 2
         // surrounding lines" and 1 gives " with 1 surrounding line".
         int additionalFilterLines = filter.getNumSurroundingLines();
         if (additionalFilterLines > 0) {
            filterMsg = filterMsg + " with " +
                  additionalFilterLines +
                  " surrounding line" +
                  (additionalFilterLines == 1 ? "" : "s");
         }
      }
      return filterMsg;
   }
   
   private void showError(final String message) {
      Display display = viewer.getPageComposite().getDisplay();
      display.asyncExec(new Runnable() {
         @Override
         public void run() {
            MessageDialog.openError(viewer.getPageComposite().getShell(), "Error",
                  message);
         }
      });
   }
}
