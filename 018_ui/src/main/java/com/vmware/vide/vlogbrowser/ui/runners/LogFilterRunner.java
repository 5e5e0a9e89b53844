/*
 * Filter runner built on BaseLogFilterRunner that runs the viewer's updateFilter on the display
 * thread. updateFilter and showError both use syncExec, so the calling thread waits until the UI
 * work has finished. run(IProgressMonitor) does no filtering itself: it starts a new thread on
 * this object, which must therefore be a Runnable through the base class, and returns at once
 * without using its monitor.
 */
package com.vmware.vide.vlogbrowser.ui.runners;

import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.runners.BaseLogFilterRunner;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

public class LogFilterRunner extends BaseLogFilterRunner implements
      IRunnableWithProgress {
   
   private LogTableViewer myLogTableViewer;
   
   public LogFilterRunner(LogTableViewer myLTV, LogFilter logFilter) {
      super(logFilter);
      this.myLogTableViewer = myLTV;
   }

   @Override
   public void updateFilter(final IProgressMonitor monitor) throws Exception {
      Display display = myLogTableViewer.getPageComposite().getDisplay();
      // A one-element array carries an exception out of the anonymous Runnable, because captured
      // locals must be effectively final. The exception is then rethrown on the calling thread
      // once syncExec returns.
      final Exception[] error = new Exception[1];
      display.syncExec(new Runnable() {
         @Override
         public void run() {
            try {
               myLogTableViewer.updateFilter(monitor, logFilter);
            }
            catch (Exception e) {
               error[0] = e;
            }
         }
      });
      if (error[0] != null) {
         throw error[0];
      }
   }
   
   @Override
   public void showError(final String message) {
      Display display = myLogTableViewer.getPageComposite().getDisplay();
      display.syncExec(new Runnable() {
         @Override
         public void run() {
            MessageDialog.openError(
                  myLogTableViewer.getPageComposite().getShell(), "Error",
                  message);            
         }
      });
   }
      
   @Override
   public void run(IProgressMonitor monitor) throws InvocationTargetException,
         InterruptedException {
      Thread thread = new Thread(this);
      thread.start();
   }
}
