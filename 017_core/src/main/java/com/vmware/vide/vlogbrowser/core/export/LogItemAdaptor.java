/*
 * Adapts a list of LogItem objects and a LogFormat to the exporters' row interface. Column names
 * are read from the format once, at construction, and an entry index is a list index. Each row is
 * built fresh by asking the item for field i and converting it with toString. The extra lines come
 * from the item's getLogExtra for the same format, and exceptions propagate to the exporter, which
 * wraps them.
 */
package com.vmware.vide.vlogbrowser.core.export;

import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;

import java.util.List;

/**
 * This class is used to translate the raw LogItem instances into something that
 * the exporters can use.
 *
 */
public class LogItemAdaptor implements ILogEntryAccessor {
   private String[] columns;
   private final List<LogItem> logItems;
   private final LogFormat logFormat;

   public LogItemAdaptor(List<LogItem> logItems, LogFormat logFormat) {
      this.logItems = logItems;
      this.logFormat = logFormat;

      columns = logFormat.getColumnNames();
   }

   @Override
   public String[] getColumns() {
      return columns;
   }

   @Override
   public int getEntryCount() {
      return logItems.size();
   }

   @Override
   public String[] getEntryValues(int entry) throws Exception {
      LogItem logItem = logItems.get(entry);
      String[] values = new String[columns.length];
      for (int i = 0; i < columns.length; i++) {
         values[i] = logItem.getLogField(i, logFormat).toString();
      }
      return values;
   }

   @Override
   public String getExtraLines(int entry) throws Exception {
      LogItem logItem = logItems.get(entry);
      return logItem.getLogExtra(logFormat);
   }

}
