package com.vmware.vide.vlogbrowser.core.model;

/**
 * Holds what is needed to turn the entries of a log back into values: the date format of the
 * log.
 */
public class LogItemSerializator {
   private final LogDateFormat dateFormat;

   public LogItemSerializator(LogDateFormat dateFormat) {
      this.dateFormat = dateFormat;
   }

   public LogDateFormat getDateFormat() {
      return dateFormat;
   }
}
