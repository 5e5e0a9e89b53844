/*
 * Sends each flushed chunk of captured standard output to the logger named "System.out" at info
 * level.
 */
package com.vmware.vide.logging.listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs any output to System.out as info
 *  
 */
public class StdoutFlushListener implements ILoggingOutputStreamFlushListener {
   private static final Logger logger = LoggerFactory.getLogger("System.out");

   @Override
   public void onFlush(byte[] bytes) {
      // The bytes are decoded with the platform default charset.
      logger.info(new String(bytes));
   }
}
