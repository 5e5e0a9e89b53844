/*
 * Runnable with progress that sorts a LogTableViewer by one column. It passes the column index,
 * the current direction and the monitor to sortColumn, and itself only builds the task label. A
 * null monitor is replaced with a NullProgressMonitor.
 */
package com.vmware.vide.vlogbrowser.ui.runners;

import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;

/**
 * This class simply takes our LogTableViewer's services to sort the log table by a given
 * column.
 */
public class LogSortRunner implements IRunnableWithProgress {

   private LogTableViewer myLogTableViewer;
   private int sortColumn;
   private int currentSortDir;
   private boolean sameColClicked;
   private String columnName;
   
   public LogSortRunner(LogTableViewer myLTV, int sortColumn, String columnName,
         int currentSortDir, boolean sameSortColumnClicked) {
      this.myLogTableViewer = myLTV;
      this.sortColumn = sortColumn;
      this.columnName = columnName;
      this.currentSortDir = currentSortDir;
      this.sameColClicked = sameSortColumnClicked;
   }
   
   @Override
   public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      if (monitor == null)
         monitor = new NullProgressMonitor();

      // The label says descending only when the direction is SWT.UP and the same column was
      // clicked again. For example, SWT.UP on a new column, or SWT.DOWN, reads ascending. The
      // direction passed to sortColumn is not changed.
      String sortMsg = "Sorting table by column \"" +
            columnName +
            "\"" +
            ((currentSortDir == SWT.UP) && sameColClicked ? " descending." :
               " ascending.");
      
      // The monitor goes to sortColumn after beginTask, so any progress it reports counts against
      // these 2 units.
      monitor.beginTask(sortMsg, 2);
      myLogTableViewer.sortColumn(sortColumn, currentSortDir, monitor);
      monitor.done();
   }

   /**
    * This never throws, so callers never see a cancellation.
    */
   public void checkCancellation(IProgressMonitor monitor)
         throws InterruptedException {
      // do nothing
   }
}
