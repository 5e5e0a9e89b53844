package com.vmware.vide.cli.utils;

import java.io.PrintStream;

import org.apache.commons.lang.time.StopWatch;

/**
 *
 * Progress monitor for console output.
 *
 */
public class ConsoleCliProgressMonitor {

   private static final String POST_PERCENT_STRING = "% complete";
   private static final int POST_PERCENT_STRING_LENGTH = POST_PERCENT_STRING.length();
   private static String BACKSPACE_STRING = "";
   static {
      for (int i = 0; i < POST_PERCENT_STRING_LENGTH + 3; i++) {
         BACKSPACE_STRING += '\b';
      }
   }
   /**
    * Becomes "% 3d%s", with no backspace slot; it is used when starting a fresh line.
    */
   private static final String PERCENT_FORMAT = String.format("%% %dd%%s", 3);
   /**
    * Becomes "%s% 3d%s": the backspaces first, then the same width-3 percent and suffix.
    */
   private static final String PERCENT_FORMAT_WITH_BACKSPACE = String.format("%%s") + PERCENT_FORMAT;

   private final StopWatch stopWatch;
   private final String doneMessage;
   private final String workUnits;
   private final boolean printStatisticsOnDone;
   private final PrintStream outputStream;

   String taskName;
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
   public ConsoleCliProgressMonitor(PrintStream outputStream, final String doneMessage, 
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
      // Reset before start so the same monitor can run several tasks; starting a stopped StopWatch
      // without a reset throws.
      this.stopWatch.reset();
      this.stopWatch.start();
      this.taskName = taskName;
      this.totalWorkToDo = totalWorkToDo;
      this.totalWorkDone = 0;
      this.lastPercentDone = 0;
      // Each task begins on a new line. "  0% complete" is 13 characters, matching the backspace
      // count.
      this.outputStream.print("\n" + taskName + "  " + "0" + POST_PERCENT_STRING);
   }

   /*
    * @see IProgressMonitor#done()
    */
   public void done() {
      this.stopWatch.stop();
      String message = "";

      if (doneMessage != null) {
         message = doneMessage;
      }

      if (printStatisticsOnDone) {
         double timeInSeconds = ((double) stopWatch.getTime()) / 1000.0;

         if (timeInSeconds != 0.0) {
            // Example: 500 units in 2.5s gives 200 per second, truncated to int. Zero elapsed time
            // skips the rate.
            int rate = (int) (totalWorkDone / timeInSeconds);
            message += "downloaded " + totalWorkDone + " " + workUnits 
               + " in " + timeInSeconds + "s (" + rate + " " + workUnits + "/sec)";
         }
      }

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
      // The subtask goes on its own line, which ends the in-place percent line. The last percent
      // is therefore reprinted without backspaces, so later updates have 13 characters to erase.
      this.outputStream.println("\n    " + subTaskName);
      // Update the output with the last percentage done.
      if (this.lastPercentDone > 0) {
         emitPercentDone(this.lastPercentDone);
      }

   }

   /*
    * @see IProgressMonitor#worked(int)
    */
   public void worked(int workAmount) {
      this.totalWorkDone += workAmount;
      // Truncating integer percent, e.g. 2 of 3 gives 66. A zero total from beginTask throws
      // ArithmeticException.
      int percentDone = (this.totalWorkDone * 100) / this.totalWorkToDo;

      // Redraws only on a change of whole-number percent.
      if (percentDone != lastPercentDone) {
         emitPercentDoneWithBackSpace(percentDone);
         lastPercentDone = percentDone;
      }

   }

   /**
    * Prints the percentage done on the current line.
    */
   private void emitPercentDone(final int percentDone) {
      final String text = String.format(PERCENT_FORMAT, percentDone, POST_PERCENT_STRING);
      this.outputStream.print(text);
      this.outputStream.flush();
   }

   /**
    * Erases the previous percentage and prints the new one.
    */
   private void emitPercentDoneWithBackSpace(final int percentDone) {
      final String text = String.format(PERCENT_FORMAT_WITH_BACKSPACE, BACKSPACE_STRING, percentDone, POST_PERCENT_STRING);
      outputStream.print(text);
      outputStream.flush();
   }
}
