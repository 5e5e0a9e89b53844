/*
 * Starts a thread and checks it once a second for up to numSeconds, with a minimum of 1. If the
 * thread is still alive at that point, it is interrupted and given up to one more second to end,
 * and a TimeoutException is thrown. If the waiting thread is itself interrupted, checking stops
 * early and its interrupt flag is restored.
 */
package com.vmware.vide.vlogbrowser.ui.runners;

import java.util.concurrent.TimeoutException;

public class TimedThreadRunner {

   public void run(Thread thread, int numSeconds) throws TimeoutException {
      // For example, 0 or a negative value still waits about one second.
      if (numSeconds < 1)
         numSeconds = 1;
      
      int count = 0;
      
      thread.start();
      
      while (numSeconds > count && thread.isAlive()) {
         try {
            Thread.sleep(1000);
         }
         catch (InterruptedException e){
            Thread.currentThread().interrupt();
            break;
         }
         count++;
      }
      
      // if thread is finished, remainder is ignored
      if (thread.isAlive()) {
         thread.interrupt();
         try {
            thread.join(1000);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         throw new TimeoutException("The request '" +
               thread.getName() +
               "' timed out after " +
               numSeconds + " seconds");
      }
   }
}
