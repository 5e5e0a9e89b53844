package com.vmware.vide.vlogbrowser.core.model;

/**
 * The SystemType of a log format: the system and version it belongs to (both regexes matched
 * against the lower-cased host type and version), where its files live and how they are named and
 * ordered.
 */
public class LogSystemType {

   /**
    * Order of the files of one log: by the number in the file name, by file name, or by time.
    */
   public enum SortMethod {
      Filenum, Filename, Time
   }

   private final String system;
   private final String version;
   private final String dir;
   private final String fileRegex;
   private final String liveLogFilename;
   private final boolean fileNumDescending;
   private final SortMethod sortMethod;

   public LogSystemType(String system, String version, String dir, String fileRegex,
         String liveLogFilename, boolean fileNumDescending) {
      this(system, version, dir, fileRegex, liveLogFilename, fileNumDescending, SortMethod.Filenum);
   }

   public LogSystemType(String system, String version, String dir, String fileRegex,
         String liveLogFilename, boolean fileNumDescending, SortMethod sortMethod) {
      this.system = system;
      this.version = version;
      this.dir = dir;
      this.fileRegex = fileRegex;
      this.liveLogFilename = liveLogFilename;
      this.fileNumDescending = fileNumDescending;
      this.sortMethod = sortMethod == null ? SortMethod.Filenum : sortMethod;
   }

   public String getSystem() {
      return system;
   }

   public String getVersion() {
      return version;
   }

   /**
    * The directory of the log files; several may be joined with '|'.
    */
   public String getDir() {
      return dir;
   }

   public String getFileRegex() {
      return fileRegex;
   }

   public String getLiveLogFilename() {
      return liveLogFilename;
   }

   /**
    * True when a higher number in the file name means an older file.
    */
   public boolean isFileNumDescending() {
      return fileNumDescending;
   }

   public SortMethod getSortMethod() {
      return sortMethod;
   }
}
