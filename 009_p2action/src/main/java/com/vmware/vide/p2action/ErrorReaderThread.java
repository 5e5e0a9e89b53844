/*
 * Drains a child process's error stream on its own thread. Each line is written as an ERROR status
 * to the plugin log and to an SLF4J logger until the stream ends.
 */
package com.vmware.vide.p2action;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorReaderThread extends Thread {
   private final static Logger logger =
      LoggerFactory.getLogger(ErrorReaderThread.class);
   private final InputStream errInputStream;

   public ErrorReaderThread(Process process) {
      // The stream is taken in the constructor; run does the reading once the thread is started.
      errInputStream = process.getErrorStream();
   }

   @Override
   public void run() {
      ILog log = P2ActionPlugin.getInstance().getLog();
      BufferedReader reader =
         new BufferedReader(new InputStreamReader(errInputStream));
      String output = null;
     
      try {
        // Reading to the end of the stream keeps the child process from blocking once the error
        // pipe buffer fills.
        while ((output = reader.readLine()) != null) {
          IStatus status = new Status(IStatus.ERROR, "com.vmware.vide.p2action", output);
          log.log(status);
          logger.error(output);
        }
      }
      catch (IOException e) {
        logger.error("Exception while reading process output", e);
      }
      finally {
        try  {
          if (reader != null) {
            reader.close();
          }
        }
        catch( IOException e ) { }
      }
   }
}
