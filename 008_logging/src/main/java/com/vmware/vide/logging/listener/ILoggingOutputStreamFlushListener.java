package com.vmware.vide.logging.listener;

/**
 * Listener used to notify that a {@link OutputStream} has been flushed
 *  
 */
public interface ILoggingOutputStreamFlushListener {
   /**
    * Method invoked by the listener when {@link OutputStream#flush()} is
    * invoked.
    * 
    * @param bytes string written by output stream
    */
   void onFlush(byte[] bytes);
}
