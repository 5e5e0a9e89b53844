package com.vmware.vide.p2action;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads stdout from process and determines
 * progress based on lines in '%% <number>' format.
 *
 */
public class ProgressReaderThread extends Thread {
   
   /**
    * A progress line looks like "%% 42.5"; the text after the prefix is the percent.
    */
   private static final String PERCENT_HEADER = "%% ";
   private static final int PERCENT_HEADER_LEN = PERCENT_HEADER.length();
   
   private final InputStream stdoutInputStream;
   private final IProgressMonitor monitor;
   
   /**
    * Constructor.
    * 
    * @param process The process from which output will be read.
    * @param monitor The monitor to which progress is reported.
    */
   public ProgressReaderThread(Process process, IProgressMonitor monitor) {
      // Only stdout is read here.
      this.stdoutInputStream = process.getInputStream();
      this.monitor = monitor;
   }



   @Override
   public void run() {
      BufferedReader reader = new BufferedReader(new InputStreamReader(stdoutInputStream));
      String line = null;
      
      int counter = 0, totalWorked = 0;
      
      try {
         while ((line = reader.readLine()) != null) {
            
            if (line.startsWith(PERCENT_HEADER)) {
               // use only every 10th progress update
               if (counter++ % 10 == 0) {
                  try {
                     // Fractions are truncated, so "%% 37.9" counts as 37. Lines that do not parse
                     // are dropped.
                     int percent = (int) Double.parseDouble(line.substring(PERCENT_HEADER_LEN));
                     int diff = percent - totalWorked;
                     
                     // worked() is cumulative, so only the rise since the last report is sent.
                     // Example: 30 then 45 sends worked(15), and a lower value sends nothing.
                     if (diff > 0) {
                        
                        // report progress change
                        totalWorked = totalWorked + diff;
                        monitor.worked(diff);
                     }
                     
                  } catch (NumberFormatException nfe) {
                     // ignore
                  }
               }
            } else {
               // not a progress line, so just forward it through.
               System.out.println(line);
            }

         }
      } catch (IOException e) {
      }      
   }
}
