package com.vmware.vide.logging.output;

import com.vmware.vide.logging.listener.ILoggingOutputStreamFlushListener;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * {@link PrintStream} factory which creates {@link PrintStream} which write to
 * both eclipse logging and the initial out
 *  
 */
public class TeePrintStreamFactory {
   /**
    * Method used to create the print stream
    *
    * @param listener the listener will receive any output written to stream
    * @param out the original output stream, can be System.out or System.err
    * @return the influenced print stream
    */
   public static PrintStream getTeePrintStream(
         ILoggingOutputStreamFlushListener listener, OutputStream out) {
      // The logging stream is the primary, so the listener splits lines on CR/LF itself, not on
      // PrintStream flushes.
      LoggingOutputStream os = new LoggingOutputStream(listener);
      TeeOutputStream tee = new TeeOutputStream(os, out);
      // PrintStream does not rethrow IOException from the tee, even after close. Failures show up
      // only through checkError().
      return new PrintStream(tee);
   }
}
