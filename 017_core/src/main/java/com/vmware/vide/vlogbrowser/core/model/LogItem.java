package com.vmware.vide.vlogbrowser.core.model;

import com.vmware.vide.vlogbrowser.core.parser.LogFormat;

import java.io.IOException;

/**
 * One log entry: its first line plus the lines that followed it without starting a new entry. Only
 * its place in the staged file, its index and its date are kept; the fields are read from the file
 * through the LogFormat that parsed it.
 */
public class LogItem {
   private final int fileIndex;
   private final long offset;
   private final int firstLineLength;
   private final int length;
   private final long logIndexNum;
   private final LogDate logDate;
   private int groupId;

   /**
    * @param fileIndex index of the file in the LogFormat's file list
    * @param offset byte offset of the entry in that file
    * @param firstLineLength bytes of the first line, without its line end
    * @param length bytes of the whole entry, without the last line end
    * @param logIndexNum the entry number in the log, counted from 1
    * @param logDate the entry date
    */
   public LogItem(int fileIndex, long offset, int firstLineLength, int length, long logIndexNum,
         LogDate logDate) {
      this.fileIndex = fileIndex;
      this.offset = offset;
      this.firstLineLength = firstLineLength;
      this.length = length;
      this.logIndexNum = logIndexNum;
      this.logDate = logDate;
   }

   public int getFileIndex() {
      return fileIndex;
   }

   public long getOffset() {
      return offset;
   }

   public int getFirstLineLength() {
      return firstLineLength;
   }

   public int getLength() {
      return length;
   }

   public long getLogIndexNum() {
      return logIndexNum;
   }

   public LogDate getLogDate() {
      return logDate;
   }

   /**
    * Runs of entries kept by a filter with surrounding lines get alternating group ids.
    */
   public int getGroupId() {
      return groupId;
   }

   public void setGroupId(int groupId) {
      this.groupId = groupId;
   }

   /**
    * The value of a column: a Long for the log index column, a LogDate for a date column, else
    * a String.
    */
   public Object getLogField(int column, LogFormat logFormat) throws IOException {
      return logFormat.getColumnValue(this, column);
   }

   @SuppressWarnings("unchecked")
   public Comparable<Object> getLogFieldComparable(int column, LogFormat logFormat)
         throws IOException {
      return (Comparable<Object>) logFormat.getColumnValue(this, column);
   }

   /**
    * The lines after the first one, joined by "\n"; "" when there are none.
    */
   public String getLogExtra(LogFormat logFormat) throws IOException {
      return logFormat.getExtraLines(this);
   }

   /**
    * The first line of the entry as written in the log.
    */
   public String toBriefString(LogFormat logFormat) throws IOException {
      return logFormat.getFirstLine(this);
   }
}
