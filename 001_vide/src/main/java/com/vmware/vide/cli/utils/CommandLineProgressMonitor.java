package com.vmware.vide.cli.utils;

import com.vmware.vide.vlogbrowser.core.export.IProgressMonitor;

import java.io.PrintStream;

import org.apache.commons.lang.time.StopWatch;

/**
 *
 * Progress monitor for command line output.
 */
public class CommandLineProgressMonitor implements IProgressMonitor {

   private static final String POST_PERCENT_STRING = "% complete";
   private static final int POST_PERCENT_STRING_LENGTH = POST_PERCENT_STRING.length();
   private static String BACKSPACE_STRING = "";
   static {
      // 10 characters of "% complete" plus 3 for the number gives 13 backspaces. beginTask prints
      // taskName + "  0% complete", also 13 characters after the name, so the first update erases
      // back to just after the task name.
      for (int i = 0; i < POST_PERCENT_STRING_LENGTH + 3; i++) {
         BACKSPACE_STRING += '\b';
      }
   }
   /**
    * Produces "%s% 3d%s". The number is padded to width 3 including the space flag, e.g. 7 -> "
    * 7" and 42 -> " 42", so the redrawn text stays as wide as the backspaces.
    */
   private static final String PERCENT_FORMAT = String.format("%%s%% %dd%%s", 3);

   private StopWatch stopWatch;
   private String doneMessage;
   private String workUnits;
   private boolean printStatisticsOnDone;
   private PrintStream outputStream;

   String taskName;
   /**
    * Defaults to 1 so worked() before beginTask does not divide by zero. beginTask must be given a
    * positive total, because 0 makes worked() throw ArithmeticException.
    */
   int totalWorkToDo = 1;
   int totalWorkDone = 0;
   int lastPercentDone = 0;
   boolean canceled = false;

   /**
    * @param outputStream The outputStream to be used for the percent done output.
    * @param doneMessage The done message to be printed if specified when <code>done</code> is executed.
    * @param workUnits The work units completed, i.e. documents, objects, etc.
    * @param printStatisticsOnDone If statistics should be printed when <code>done</code> is executed.
    */
   public CommandLineProgressMonitor(PrintStream outputStream, final String doneMessage, 
                                     final String workUnits, boolean printStatisticsOnDone) {
      this.outputStream = outputStream;
      this.doneMessage = doneMessage;
      this.workUnits = workUnits;
      this.printStatisticsOnDone = printStatisticsOnDone;
      this.stopWatch = new StopWatch();
   }

   /*
    * @see IProgressMonitor#beginTask(java.lang.String, int totalWorkToDo)
    */
   public void beginTask(String taskName, int totalWorkToDo) {
      // commons-lang StopWatch throws if started again without a reset, so this monitor supports
      // one beginTask per instance.
      this.stopWatch.start();
      this.taskName = taskName;
      this.totalWorkToDo = totalWorkToDo;
      this.outputStream.print(taskName + "  " + "0" + POST_PERCENT_STRING);
   }

   /*
    * @see IProgressMonitor#done()
    */
   public void done() {
      // stop() throws if the watch was never started, so done() must follow beginTask.
      this.stopWatch.stop();
      String message = "";

      if (doneMessage != null) {
         message = doneMessage;
      }

      if (printStatisticsOnDone) {
         double timeInSeconds = ((double) stopWatch.getTime()) / 1000.0;

         // Skips the rate when elapsed time is zero. Example: 500 units in 2.5s gives 200 per
         // second, truncated to int.
         if (timeInSeconds != 0.0) {
            int rate = (int) (totalWorkDone / timeInSeconds);
            message += "downloaded " + totalWorkDone + " " + workUnits 
               + " in " + timeInSeconds + "s (" + rate + " " + workUnits + "/sec)";
         }
      }

      // Prints nothing when there is no done message and no statistics line.
      if (message != null && !message.isEmpty()) {
         outputStream.println(message);
      }
   }

   /*
    * @see IProgressMonitor#internalWorked(double)
    */
   public void internalWorked(double work) {
      // Empty Method
   }

   /*
    * @see IProgressMonitor#isCanceled()
    */
   public boolean isCanceled() {
      return canceled;
   }

   /*
    * @see IProgressMonitor#setCanceled(boolean)
    */
   public void setCanceled(boolean value) {
      this.canceled = value;
   }

   /*
    * @see IProgressMonitor#setTaskName(java.lang.String)
    */
   public void setTaskName(String taskName) {
      this.taskName = taskName;
   }

   /*
    * @see IProgressMonitor#subTask(java.lang.String)
    */
   public void subTask(String subTaskName) {
      // Empty Method
   }

   /*
    * @see IProgressMonitor#worked(int)
    */
   public void worked(int workAmount) {
      this.totalWorkDone += workAmount;
      // Integer division truncates, e.g. 2 of 3 gives 66. The product overflows int once
      // totalWorkDone passes 21,474,836.
      int percentDone = (this.totalWorkDone * 100) / this.totalWorkToDo;

      // Redraws only when the whole-number percent changes, so small steps do not flood the
      // output.
      if (percentDone != lastPercentDone) {
         final String text = String.format(PERCENT_FORMAT, BACKSPACE_STRING, percentDone, POST_PERCENT_STRING);
         outputStream.print(text);
         // Flushes because the text has no newline and could otherwise stay buffered.
         outputStream.flush();
         lastPercentDone = percentDone;
      }
   }
}
