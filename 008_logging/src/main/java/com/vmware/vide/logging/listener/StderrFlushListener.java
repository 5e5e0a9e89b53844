/*
 * Sends each flushed chunk of captured standard error to the logger named "System.err" at error
 * level.
 */
package com.vmware.vide.logging.listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs any output to System.Err as errors
 *  
 */
public class StderrFlushListener implements ILoggingOutputStreamFlushListener {
   private static final Logger logger = LoggerFactory.getLogger("System.err");

   @Override
   public void onFlush(byte[] bytes) {
      // The bytes are decoded with the platform default charset.
      logger.error(new String(bytes));
   }
}
