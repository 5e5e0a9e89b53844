/*
 * Drains a child process's standard output on its own thread, echoing each line to this process's
 * stdout and logging it at info level. It runs until the stream ends or a read fails; a failure is
 * logged as an error, and the reader is closed in either case.
 */
package com.vmware.vide.p2action;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads stdout from process and prints and logs each line.
 *
 */
public class SimpleStdoutReaderThread extends Thread {

   private static final Logger logger = LoggerFactory.getLogger(SimpleStdoutReaderThread.class); 
   private final InputStream stdoutInputStream;
   
   /**
    * Constructor.
    * 
    * @param process The process from which output will be read.
    */
   public SimpleStdoutReaderThread(Process process) {
      this.stdoutInputStream = process.getInputStream();
   }



   @Override
   public void run() {
      BufferedReader reader = new BufferedReader(new InputStreamReader(stdoutInputStream));
      String line = null;
      
      try {
         // `readLine` returns null once the process closes its output, which ends the thread.
         while ((line = reader.readLine()) != null) {
            System.out.println(line);
            logger.info(line);
         }
      } catch (IOException e) {
         logger.error("Exception while reading stdout from process", e);
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (IOException e) {
            }
         }
      }
   }
}
