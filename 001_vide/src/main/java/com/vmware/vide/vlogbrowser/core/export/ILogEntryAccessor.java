package com.vmware.vide.vlogbrowser.core.export;

/**
 * Gives an exporter access to the columns and entries of a log table.
 */
public interface ILogEntryAccessor {
   /**
    * @return the names of the columns to export
    */
   String[] getColumns();

   /**
    * Values are positional and aligned with getColumns(). Exporters read indexes 0 to
    * columns.length - 1 from this array.
    */
   String[] getEntryValues(int index);

   String getExtraLines(int index);

   int getEntryCount();
}
