/*
 * Callback contract for recording the actions a log browser performs, one void method per action.
 * All arguments arrive as text or files, and nothing is returned, so a recorder can only observe
 * calls. LogBrowserScriptRecorderManager wraps an implementation of this interface and forwards
 * each call to it. It falls back to a no-op implementation when none is set.
 */
package com.vmware.vide.vlogbrowser.core.script.api;

import java.io.File;

public interface ILogBrowserScriptRecorder {
   public void getProjectManifest(String project);
   public void getLogTypes(String host, String hostType, String hostVer);
   public void getManifest(String prjName, String resName);
   public void getRefreshProgress(String prjName, String resName);
   public void refreshLogs(String prjName, String resName);
   public void defineLog(String typeName, File file);
   public void selectLog(String prjName, String hostName, String logxType, String path);
   public void getCount(String prjName, String resName);
   public void getColumnList(String prjName, String resName);
   /**
    * The index and count arrive as Strings, so any parsing or range checking is left to the
    * implementation.
    */
   public void getEntryList(String prjName, String resName, String filterString, String firstIndex, String count);
   public void findPattern(String prjName, String resName, String pattern, String firstIndex, String time);
   public void adjustTime(String prjName, String resName, String timeString);
   public void getFilters(String prjName, String resName);
   /**
    * Overload of getFilters that adds a filter name.
    */
   public void getFilters(String prjName, String resName, String filterName);
   /**
    * Takes the filter as a string plus a separate around value, while applyFilterByName refers to
    * a saved filter by name.
    */
   public void applyFilter(String prjName, String resName, String filterString, String aroundString);
   public void applyFilterByName(String prjName, String resName, String filterName);
   public void saveFilter(String prjName, String resName, String filterName, String filterXml);
   public void deleteFilter(String prjName, String resName, String filterName);
   public void fetchLogFileOrBundle(String prjName, String hostName, String resName);
   public void deleteLogFile(String prjName, String hostName, String resName);
   public void unfilter(String prjName, String resName);
   public void export(String prjName, String resName, String format, String localFilePath, boolean filteredEntriesOnly);
   /**
    * The user name and password reach the recorder as plain String arguments alongside the host
    * details.
    */
   public void downloadAndStageLogFiles(String prjName, String[] logxTypes, String hostName,
         String hostType, String userName, String password, String path);
}
