package com.vmware.vide.vlogbrowser.core.parser;

import com.vmware.vide.vlogbrowser.core.model.LogDate;
import com.vmware.vide.vlogbrowser.core.model.LogDateFormat;
import com.vmware.vide.vlogbrowser.core.model.LogItem;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed LogFormat element and the staged files of its log.
 * <p>
 * A Field is cut from the first line of an entry: the text between the character positions
 * LowerBound (inclusive, default the line start) and UpperBound (exclusive, default the line end);
 * when it has a RegexMatch, the regex is searched in that text and the field is its group
 * RegexCaptureGroup (default 0). A Column shows its fields joined by FieldGlue, the entry index
 * (ColumnType LOGINDEX) or a date parsed with its DateFormat (ColumnType DATE).
 * <p>
 * A line starts a new entry when every regex field is found in it and the text of the first date
 * column parses; any other line is an extra line of the entry before it.
 */
public class LogFormat {

   public enum ColumnType {
      LOGINDEX, DATE, STRING
   }

   private static class Field {
      String name;
      int lowerBound;
      int upperBound;
      Pattern regex;
      int captureGroup;
   }

   private static class Column {
      String name;
      int weight;
      ColumnType type;
      LogDateFormat dateFormat;
      String glue;
      List<Integer> fields = new ArrayList<Integer>();
   }

   private final String name;
   private final List<Field> fields = new ArrayList<Field>();
   private final List<Column> columns = new ArrayList<Column>();
   private int sizeLimitMB = -1;
   private int dateColumnIndex = -1;
   private LogDateFormat dateFormat = new LogDateFormat(null);
   private List<RAFile> raFiles = new ArrayList<RAFile>();

   // the last entry read from the files and its parts: first line, extra lines, field values
   private LogItem cachedItem;
   private String[] cachedEntry;
   private String[] cachedFields;

   public LogFormat(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   private static int parseInt(String s, int defaultValue) {
      return (s == null || s.trim().isEmpty()) ? defaultValue : Integer.parseInt(s.trim());
   }

   public void addField(String name, String lowerBound, String upperBound, String regexMatch,
         String regexCaptureGroup) {
      Field f = new Field();
      f.name = name;
      f.lowerBound = parseInt(lowerBound, 0);
      f.upperBound = parseInt(upperBound, -1);
      f.regex = (regexMatch == null || regexMatch.isEmpty()) ? null : Pattern.compile(regexMatch);
      f.captureGroup = parseInt(regexCaptureGroup, 0);
      fields.add(f);
   }

   public void addColumn(String name, String isDefault, String widthWeight, String columnType,
         String dateFormat, String fieldGlue) {
      Column c = new Column();
      c.name = name;
      c.weight = parseInt(widthWeight, 10);
      c.type = ColumnType.STRING;
      for (ColumnType t : ColumnType.values()) {
         if (t.toString().equalsIgnoreCase(String.valueOf(columnType).trim())) {
            c.type = t;
         }
      }
      c.glue = fieldGlue == null ? "" : fieldGlue;
      if (c.type == ColumnType.DATE) {
         c.dateFormat = new LogDateFormat(dateFormat);
         // the first date column gives the entry dates
         if (dateColumnIndex == -1) {
            dateColumnIndex = columns.size();
            c.dateFormat.setDateDelta(this.dateFormat.getDateDelta());
            this.dateFormat = c.dateFormat;
         }
      }
      columns.add(c);
   }

   public void addFieldToColumn(String fieldName, String columnName) {
      int fieldIndex = -1;
      for (int i = 0; i < fields.size(); i++) {
         if (fields.get(i).name.equals(fieldName)) {
            fieldIndex = i;
         }
      }
      if (fieldIndex == -1) {
         throw new IllegalArgumentException("Column " + columnName + " uses the unknown Field "
               + fieldName);
      }
      for (Column c : columns) {
         if (c.name.equals(columnName)) {
            c.fields.add(fieldIndex);
         }
      }
   }

   public String[] getColumnNames() {
      String[] names = new String[columns.size()];
      for (int i = 0; i < names.length; i++) {
         names[i] = columns.get(i).name;
      }
      return names;
   }

   public int[] getColumnWeights() {
      int[] weights = new int[columns.size()];
      for (int i = 0; i < weights.length; i++) {
         weights[i] = columns.get(i).weight;
      }
      return weights;
   }

   /**
    * The index of the first date column, -1 if none.
    */
   public int getDateColumnIndex() {
      return dateColumnIndex;
   }

   /**
    * The index of the log index column, -1 if none.
    */
   public int getLogIndexColumnIndex() {
      for (int i = 0; i < columns.size(); i++) {
         if (columns.get(i).type == ColumnType.LOGINDEX) {
            return i;
         }
      }
      return -1;
   }

   /**
    * The date format of the entry dates, with the log's time delta.
    */
   public LogDateFormat getDateFormat() {
      return dateFormat;
   }

   public Long getDateDelta() {
      return Long.valueOf(dateFormat.getDateDelta());
   }

   public void setDateDelta(long dateDelta) {
      dateFormat.setDateDelta(dateDelta);
   }

   /**
    * The most megabytes of log files to load, newest first; -1 for no limit.
    */
   public int getSizeLimitMB() {
      return sizeLimitMB;
   }

   public void setSizeLimitMB(int sizeLimitMB) {
      this.sizeLimitMB = sizeLimitMB;
   }

   /**
    * Replaces the files of the log, closing the ones before. The staged files are opened when
    * first read.
    */
   public synchronized void loadNewRAFileList(List<RAFile> raFileList) throws IOException {
      closeAllRandAccFiles();
      raFiles = new ArrayList<RAFile>(raFileList);
   }

   public List<RAFile> getRandAccFileList() {
      return raFiles;
   }

   public synchronized void closeAllRandAccFiles() throws IOException {
      cachedItem = null;
      for (RAFile f : raFiles) {
         f.closeRandAccFile();
      }
   }

   /**
    * Cuts the field values out of a first line; a regex field that is not found is null.
    */
   String[] splitFields(String line) {
      String[] values = new String[fields.size()];
      for (int i = 0; i < values.length; i++) {
         Field f = fields.get(i);
         int lower = Math.min(f.lowerBound, line.length());
         int upper = (f.upperBound < 0) ? line.length() : Math.min(f.upperBound, line.length());
         String text = line.substring(lower, Math.max(lower, upper));
         if (f.regex == null) {
            values[i] = text;
         } else {
            Matcher m = f.regex.matcher(text);
            values[i] = m.find() ? m.group(f.captureGroup) : null;
         }
      }
      return values;
   }

   private String getColumnText(String[] fieldValues, int column) {
      Column c = columns.get(column);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < c.fields.size(); i++) {
         if (i > 0) {
            sb.append(c.glue);
         }
         String v = fieldValues[c.fields.get(i)];
         sb.append(v == null ? "" : v);
      }
      return sb.toString();
   }

   /**
    * Tells whether a line starts a new entry.
    *
    * @return the entry date, or 0 for a log without dates; null when the line does not start an
    *         entry
    */
   Long parseEntryStart(String line) {
      String[] values = splitFields(line);
      for (int i = 0; i < values.length; i++) {
         if (values[i] == null) {
            return null;
         }
      }
      if (dateColumnIndex == -1) {
         return Long.valueOf(0);
      }
      Date date = dateFormat.parse(getColumnText(values, dateColumnIndex));
      return date == null ? null : Long.valueOf(date.getTime());
   }

   private synchronized void readEntry(LogItem item) throws IOException {
      if (item == cachedItem) {
         return;
      }
      RandomAccessFile raf = raFiles.get(item.getFileIndex()).getRandAccFile();
      byte[] bytes = new byte[item.getLength()];
      raf.seek(item.getOffset());
      raf.readFully(bytes);
      String first = new String(bytes, 0, item.getFirstLineLength(), StandardCharsets.UTF_8);
      String extra = new String(bytes, item.getFirstLineLength(),
            bytes.length - item.getFirstLineLength(), StandardCharsets.UTF_8);
      extra = extra.replace("\r\n", "\n");
      if (extra.startsWith("\n")) {
         extra = extra.substring(1);
      }
      cachedEntry = new String[] { first, extra };
      cachedFields = splitFields(first);
      cachedItem = item;
   }

   public synchronized String getFirstLine(LogItem item) throws IOException {
      readEntry(item);
      return cachedEntry[0];
   }

   public synchronized String getExtraLines(LogItem item) throws IOException {
      readEntry(item);
      return cachedEntry[1];
   }

   /**
    * The field values of an entry, followed by its extra lines.
    */
   synchronized String[] getFieldsAndExtra(LogItem item) throws IOException {
      readEntry(item);
      String[] result = new String[cachedFields.length + 1];
      System.arraycopy(cachedFields, 0, result, 0, cachedFields.length);
      result[cachedFields.length] = cachedEntry[1];
      return result;
   }

   /**
    * A Long for the log index column (and for a column that does not exist), a LogDate for a date
    * column whose text parses, else the column text.
    */
   public synchronized Object getColumnValue(LogItem item, int column) throws IOException {
      if (column < 0 || column >= columns.size()
            || columns.get(column).type == ColumnType.LOGINDEX) {
         return Long.valueOf(item.getLogIndexNum());
      }
      if (column == dateColumnIndex) {
         return item.getLogDate();
      }
      readEntry(item);
      String text = getColumnText(cachedFields, column);
      Column c = columns.get(column);
      if (c.type == ColumnType.DATE) {
         Date date = c.dateFormat.parse(text);
         if (date != null) {
            return new LogDate(date.getTime(), c.dateFormat);
         }
      }
      return text;
   }
}
