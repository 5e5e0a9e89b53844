/*
 * Forwards Eclipse platform log statuses to an SLF4J logger, choosing the logger level from the
 * status severity and formatting the status plugin id and message; when the status carries an
 * exception, it is passed as a third argument.
 */
package com.vmware.vide.logging.listener;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for logging events from the Eclipse platform
 * 
 * See {@link Platform#addLogListener(org.eclipse.core.runtime.ILogListener)}
 *  
 */
public class PlatformLogListener implements ILogListener {
   /**
    * With only two placeholders, SLF4J treats a trailing Throwable in a three-element argument
    * array as the exception to log with its stack trace rather than as message text.
    */
   private static final String LOG_FORMAT = "{}: {}";
   private static final Logger logger = LoggerFactory
         .getLogger(PlatformLogListener.class);

   @Override
   public void logging(IStatus status, String plugin) {
      // The plugin parameter is ignored; the id printed always comes from the status itself.
      switch (status.getSeverity()) {
      case IStatus.INFO:
         if (status.getException() != null) {
            logger.info(LOG_FORMAT, new Object[] { status.getPlugin(),
                  status.getMessage(), status.getException() });
         } else {
            logger.info(LOG_FORMAT, status.getPlugin(), status.getMessage());
         }
         break;
      case IStatus.WARNING:
         if (status.getException() != null) {
            logger.warn(LOG_FORMAT, new Object[] { status.getPlugin(),
                  status.getMessage(), status.getException() });
         } else {
            logger.warn(LOG_FORMAT, status.getPlugin(), status.getMessage());
         }
         break;
      case IStatus.ERROR:
         if (status.getException() != null) {
            logger.error(LOG_FORMAT, new Object[] { status.getPlugin(),
                  status.getMessage(), status.getException() });
         } else {
            logger.error(LOG_FORMAT, status.getPlugin(), status.getMessage());
         }
         break;
      // CANCEL has no break and falls through to the default branch, so cancel statuses and any
      // other severity, such as OK, are logged at debug level.
      case IStatus.CANCEL:
         // TODO: Not sure how 'cancel' statuses are broadcasted.
      default:
         // Fallback to logging as debug
         if (status.getException() != null) {
            logger.debug(LOG_FORMAT, new Object[] { status.getPlugin(),
                  status.getMessage(), status.getException() });
         } else {
            logger.debug(LOG_FORMAT, status.getPlugin(), status.getMessage());
         }
         break;
      }
   }
}
