/*
 * Runs one log filter operation as a Runnable. run() builds a message describing the pending
 * operation from the LogFilter, then hands the stored progress monitor to updateFilter. Any
 * exception from either step goes to showError and is printed. updateFilter, checkCancellation and
 * showError do nothing here, so subclasses supply the real work, cancellation and error display.
 */
package com.vmware.vide.vlogbrowser.core.runners;

import com.vmware.vide.vlogbrowser.core.model.LogFilter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class BaseLogFilterRunner implements Runnable {
   protected LogFilter logFilter;
   /**
    * Starts as a NullProgressMonitor, so run() has a monitor to pass even when setMonitor is never
    * called.
    */
   protected IProgressMonitor monitor;

   public BaseLogFilterRunner(LogFilter logFilter) {
      this.logFilter = logFilter;
      this.monitor = new NullProgressMonitor();
   }

   /**
    * Hook for the actual filtering, called by run() with the stored monitor; anything it throws is
    * reported through showError.
    */
   public void updateFilter(IProgressMonitor monitor) throws Exception {
   }

   public void checkCancellation(IProgressMonitor monitor) throws InterruptedException {
   }

   public void showError(String message) {
   }

   public void setMonitor(IProgressMonitor monitor) {
      this.monitor = monitor;
   }

   @Override
   public void run() {
      // Starts empty so that if a LogFilter getter throws, the error text still reads as an empty
      // quoted operation.
      String filterMsg = "";
      try {
         if (!this.logFilter.isFilterEnabled()) {
            filterMsg = "Unfiltering...";
         } else {
            filterMsg = "Filtering ";
            if (!this.logFilter.isJustAKeyword()) {
               filterMsg = filterMsg + "on a filter expression named '" + logFilter.getName() + "'";
            } else {
               filterMsg = filterMsg + "on keyword '" + logFilter.getFirstKeyword() + "'";
            }
            final int additionalFilterLines = this.logFilter.getNumSurroundingLines();
            // Zero or negative counts add nothing; 1 gives " with 1 surrounding line" and 3 gives
            // " with 3 surrounding lines".
            if (additionalFilterLines > 0) {
               filterMsg += " with " + additionalFilterLines + " surrounding line" + (additionalFilterLines == 1 ? "" : "s");
            }
         }
         // Runs only after the message is built, so any failure reported by showError names the
         // operation that was attempted.
         updateFilter(monitor);
      } catch (Exception e) {
         showError("While trying to perform filter operation '" + filterMsg + "' an error occurred: "
               + e.getMessage());
         e.printStackTrace();
      }
  }

}
