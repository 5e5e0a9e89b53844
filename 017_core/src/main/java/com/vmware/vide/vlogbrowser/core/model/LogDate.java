package com.vmware.vide.vlogbrowser.core.model;

import java.util.Date;

/**
 * The value of a date column. getTime() is the date as written in the log; toString() shows it
 * with the log's time delta added, in the log's own pattern.
 */
public class LogDate extends Date {
   private static final long serialVersionUID = 1L;

   private final transient LogDateFormat logDateFormat;

   public LogDate(long time, LogDateFormat logDateFormat) {
      super(time);
      this.logDateFormat = logDateFormat;
   }

   public LogDateFormat getLogDateFormat() {
      return logDateFormat;
   }

   @Override
   public String toString() {
      return logDateFormat == null ? super.toString() : logDateFormat.format(getTime());
   }
}
