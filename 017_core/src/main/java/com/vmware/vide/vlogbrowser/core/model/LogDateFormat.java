package com.vmware.vide.vlogbrowser.core.model;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date pattern of a date column (SimpleDateFormat syntax, English month and day names) and the
 * time delta the user added to the dates of the log.
 */
public class LogDateFormat {
   private final String pattern;
   private final SimpleDateFormat format;
   private long dateDelta;

   /**
    * @param pattern the date pattern; null or "" for a log without dates
    */
   public LogDateFormat(String pattern) {
      this.pattern = pattern == null ? "" : pattern;
      if (this.pattern.isEmpty()) {
         format = null;
      } else {
         format = new SimpleDateFormat(this.pattern, Locale.US);
         format.setLenient(false);
      }
   }

   public String getPattern() {
      return pattern;
   }

   public long getDateDelta() {
      return dateDelta;
   }

   public void setDateDelta(long dateDelta) {
      this.dateDelta = dateDelta;
   }

   /**
    * Parses the whole text; a text that does not match the pattern completely gives null.
    */
   public synchronized Date parse(String text) {
      if (format == null || text == null) {
         return null;
      }
      ParsePosition pos = new ParsePosition(0);
      Date date = format.parse(text, pos);
      return (date != null && pos.getIndex() == text.length()) ? date : null;
   }

   /**
    * Formats a raw log date with the delta added.
    */
   public synchronized String format(long rawTime) {
      Date adjusted = new Date(rawTime + dateDelta);
      return format == null ? adjusted.toString() : format.format(adjusted);
   }
}
