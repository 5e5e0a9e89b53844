/*
 * Thread that reads a stream byte by byte into a growing buffer, keeping at most max bytes and
 * discarding the rest while still draining the stream, then closes the stream. getRead decodes the
 * kept bytes into a string. kill interrupts the thread and closes the stream so that a blocked
 * read can end. I/O errors are logged to the given log rather than thrown.
 */
package com.vmware.vide.project.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StreamReaderThread extends Thread {
   
   private static final int INIT_BUFFER_SIZE = 128;
   private static final int EXTEND_BUFFER_SIZE = 256;
   // Initialize it as 4KB size. Only for printing simple messages, not
   // for getting some big outputs.
   private static final int MAX = 4096;
   /**
    * Public, so callers can change the cap before starting the thread.
    */
   public int max = MAX;
   private final InputStream is;
   private byte[] buffer = new byte[INIT_BUFFER_SIZE];
   private int index = 0;
   private final ILog logger;
   public String charset;
   
   public StreamReaderThread(String name, InputStream is, ILog logger,
            String charset) {
      super(name);
      this.is = is;
      this.logger = logger;
      this.charset = charset;
   }
   
   public void run() {
      try {
         int b;
         while ((b = is.read()) != -1) {
            // Don't write to buffer if index reaches max
            // but still read data.
            if (index == max) {
               continue;
            }
            
            buffer[index++] = (byte)b;
            
            // Need to extend buffer.
            if (buffer.length == index) {
               // The buffer is full once index equals its length, so it grows by 256 bytes before
               // the next write: 128 becomes 384, then 640. With max at 4096, the cap is reached
               // while the length is 4224, so no further growth happens.
               byte[] newbuffer =
                        Arrays.copyOf(buffer, buffer.length + EXTEND_BUFFER_SIZE);
               buffer = newbuffer;
            }
            
            // The thread has been interrupted.
            if (this.isInterrupted()) {
               // The interrupt flag is checked only here, after a byte is stored, and never during
               // the blocking read itself.
               break;
            }
         }
      } catch (IOException e) {
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null, e));
      } finally {
         try {
            is.close();
         } catch (IOException e) {
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null, e));
         }
      }
   }
   
   public String getRead() {
      if (charset != null) {
         try {
            // Only the first index bytes are decoded; the spare capacity at the end of the buffer
            // is dropped.
            return new String(Arrays.copyOf(buffer, index), charset);
         } catch (UnsupportedEncodingException e) {
            String msg = String.format("Unsupported charset %s.", charset);
            logger.log(new Status(IStatus.WARNING, "com.vmware.vide.project", msg));
         }
      }

      // Falls back to the platform default charset when none is set or when the named one is
      // unsupported.
      return new String(Arrays.copyOf(buffer, index));
   }
   
   public void kill() {
      this.interrupt();
      
      // Closing is skipped once the thread has ended, since run has already closed the stream in
      // its finally block.
      if (isAlive()) {
         if (is != null) {
            try {
               is.close();
            } catch (IOException e) {
               logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null, e));
            }
         }
         
      }
   }
   
}
