package com.vmware.vide.utils.timer;

/**
 * Reports the time passed between events, for timing runs.
 */
public class TimerUtils {

   private static long last = System.currentTimeMillis();

   /**
    * Prints "prefix" + milliseconds since the previous report (or class load) + " ms" + suffix
    * to standard output, and starts the next interval.
    */
   public static synchronized void report(String prefix, String suffix) {
      long now = System.currentTimeMillis();
      System.out.println(prefix + (now - last) + " ms" + suffix);
      last = now;
   }

   private TimerUtils() {
   }
}
