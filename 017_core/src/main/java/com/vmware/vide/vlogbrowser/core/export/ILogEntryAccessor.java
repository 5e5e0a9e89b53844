package com.vmware.vide.vlogbrowser.core.export;

/**
 * Indexed row source for exporters: column names, row count, each row's values and its extra text.
 */
public interface ILogEntryAccessor {

   String[] getColumns();

   int getEntryCount();

   String[] getEntryValues(int entry) throws Exception;

   String getExtraLines(int entry) throws Exception;
}
