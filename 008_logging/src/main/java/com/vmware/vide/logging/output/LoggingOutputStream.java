/*
 * Buffers written bytes and hands each completed line to a flush listener: a line ends at a
 * newline or carriage return, an explicit flush, or close. Once closed, every write or flush
 * throws.
 */
package com.vmware.vide.logging.output;

import com.vmware.vide.logging.listener.ILoggingOutputStreamFlushListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * {@link OutputStream} which logs each new line.
 *  
 */
public class LoggingOutputStream extends OutputStream {
   private static final int DEFAULT_BUFFER_LENGTH = 2048;

   private ILoggingOutputStreamFlushListener listener;
   private int length;
   private byte[] buffer;
   private int count;
   private boolean closed;

   public LoggingOutputStream(ILoggingOutputStreamFlushListener listener) {
      this.listener = listener;
      this.length = DEFAULT_BUFFER_LENGTH;
      this.buffer = new byte[length];
      this.count = 0;
      this.closed = false;
   }

   @Override
   public void close() throws IOException {
      // Flush runs before the flag is set because flush itself throws once closed; for the same
      // reason, a second close throws IOException.
      flush();
      closed = true;
   }

   @Override
   public void write(int b) throws IOException {
      if (closed) {
         throw new IOException("The stream has already been closed");
      }

      // Don't log nuls.
      if (b == 0) {
         return;
      }

      // A "\r\n" pair yields one callback, because the second terminator calls flush while count
      // is zero and returns early.
      if (b == '\n' || b == '\r') {
         flush();
      } else {
         // Grows in steps of 2048; the 2049th byte of a line enlarges the buffer from 2048 to
         // 4096.
         if (count == length) {
            int newLength = length + DEFAULT_BUFFER_LENGTH;
            byte[] newBuffer = new byte[newLength];
            System.arraycopy(buffer, 0, newBuffer, 0, length);
            buffer = newBuffer;
            length = newLength;
         }
         buffer[count] = (byte) b;
         count++;
      }
   }

   @Override
   public void flush() throws IOException {
      if (closed) {
         throw new IOException("The stream has already been closed");
      }

      if (count == 0) {
         return;
      }

      // Write the line to the listener
      byte[] bytes = new byte[count];
      // The listener gets its own copy, so reusing the buffer for the next line cannot alter bytes
      // already delivered.
      System.arraycopy(buffer, 0, bytes, 0, count);
      listener.onFlush(bytes);

      // Reset the count to allow buffer to be re-used
      count = 0;
   }
}
