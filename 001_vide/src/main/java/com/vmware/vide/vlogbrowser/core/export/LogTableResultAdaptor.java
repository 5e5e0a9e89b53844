/*
 * Adapts a web-service table result to the accessor interface the exporters read. The columns and
 * the row list are taken once at construction, and each index lookup goes straight to that list.
 */
package com.vmware.vide.vlogbrowser.core.export;

import com.vmware.vide.vlogbrowser.ws.model.LogEntryResult;
import com.vmware.vide.vlogbrowser.ws.model.LogTableResult;

import java.util.List;

public class LogTableResultAdaptor implements ILogEntryAccessor {
   
   private String[]                columns;

   private int                     entryCount;
   
   private List<LogEntryResult>    logEntryResults;
 
   
   public LogTableResultAdaptor(LogTableResult logTableResult) {
      this.columns = logTableResult.getColumns();
      this.logEntryResults = logTableResult.getRows();
      // The count is fixed here, while lookups still read the stored list.
      this.entryCount = logEntryResults.size();
   }

   @Override
   public String[] getColumns() {
      return columns;
   }

   @Override
   public int getEntryCount() {
      return this.entryCount;
   }

   @Override
   public String[] getEntryValues(int entryIndex) {
      // entryIndex must lie in 0 to entryCount-1, or List.get throws IndexOutOfBoundsException.
      return logEntryResults.get(entryIndex).getValues();
   }

   @Override
   public String getExtraLines(int entryIndex) {
      return logEntryResults.get(entryIndex).getExtraLines();
   }
}
