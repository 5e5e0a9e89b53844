package com.vmware.vide.vlogbrowser.core.model;

import java.util.List;

/**
 * A log format template, or a .logx file to be created from one for a host.
 * <p>
 * Two entries are equal when they name the same log format for the same source host, so a list
 * built in template precedence order keeps the first (user) template of a format.
 */
public class LogxFile {
   private final String logFormatName;
   private final String category;
   private final String templateFilePath;
   private final LogSystemType systemType;
   private final boolean okFromSupportBundle;

   private String srcHost;
   private String logxFileName;
   private boolean createThisFile;
   private boolean openEditor;
   private List<String> fileRegexes;
   private String archivePath;
   private boolean logFilesExist = true;

   public LogxFile(String logFormatName, String category, String templateFilePath,
         LogSystemType systemType) {
      this(logFormatName, category, templateFilePath, systemType, true);
   }

   public LogxFile(String logFormatName, String category, String templateFilePath,
         LogSystemType systemType, boolean okFromSupportBundle) {
      this.logFormatName = logFormatName;
      this.category = category;
      this.templateFilePath = templateFilePath;
      this.systemType = systemType;
      this.okFromSupportBundle = okFromSupportBundle;
   }

   public String getLogFormatName() {
      return logFormatName;
   }

   /**
    * May hold several categories separated by commas.
    */
   public String getCategory() {
      return category;
   }

   public String getTemplateFilePath() {
      return templateFilePath;
   }

   public LogSystemType getSystemType() {
      return systemType;
   }

   public boolean isOkFromSupportBundle() {
      return okFromSupportBundle;
   }

   public String getSrcHost() {
      return srcHost;
   }

   public void setSrcHost(String srcHost) {
      this.srcHost = srcHost;
   }

   public String getLogxFileName() {
      return logxFileName;
   }

   public void setLogxFileName(String logxFileName) {
      this.logxFileName = logxFileName;
   }

   public boolean isCreateThisFile() {
      return createThisFile;
   }

   public void setCreateThisFile(boolean createThisFile) {
      this.createThisFile = createThisFile;
   }

   public boolean isOpenEditor() {
      return openEditor;
   }

   public void setOpenEditor(boolean openEditor) {
      this.openEditor = openEditor;
   }

   public List<String> getFileRegexes() {
      return fileRegexes;
   }

   public void setFileRegexes(List<String> fileRegexes) {
      this.fileRegexes = fileRegexes;
   }

   public String getArchivePath() {
      return archivePath;
   }

   public void setArchivePath(String archivePath) {
      this.archivePath = archivePath;
   }

   public boolean logFilesExist() {
      return logFilesExist;
   }

   public void setLogFilesExist(boolean logFilesExist) {
      this.logFilesExist = logFilesExist;
   }

   /**
    * The host and format, as shown in the wizard's table, e.g. "esx01: hostd".
    */
   public String toSummaryString() {
      return srcHost + ": " + logFormatName;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof LogxFile)) {
         return false;
      }
      LogxFile other = (LogxFile) obj;
      return String.valueOf(logFormatName).equals(String.valueOf(other.logFormatName))
            && String.valueOf(srcHost).equals(String.valueOf(other.srcHost));
   }

   @Override
   public int hashCode() {
      return String.valueOf(logFormatName).hashCode() * 31 + String.valueOf(srcHost).hashCode();
   }

   @Override
   public String toString() {
      return toSummaryString();
   }
}
