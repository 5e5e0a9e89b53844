package com.vmware.vide.vlogbrowser.core.fileops;

import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.util.IFilteredList;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.LogParser;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stages the files of a log and parses them into its entry list. Subclasses report errors to the
 * user and track the jobs that run the work; this class only logs the errors.
 */
public class BaseLogWorker {
   private static final Logger logger = LoggerFactory.getLogger(BaseLogWorker.class);

   protected final LogParser parser;
   protected IFilteredList<LogItem> filterList;
   protected LogFormat logFormat;
   protected LogFileManager logFileMgr;

   public BaseLogWorker(LogParser parser) {
      this.parser = parser;
   }

   /**
    * True when the work has been canceled; staging stops then.
    */
   public boolean areAllJobsCanceled() {
      return false;
   }

   /**
    * Called with each job that will run work of this worker, before it is scheduled.
    */
   public void prepareToRun(Job job) {
   }

   public void handleCopyFileException(Exception e) {
      logger.error("The log files could not be staged: " + e.getMessage(), e);
   }

   public void handleReadFileException(Exception e) {
      logger.error("The log files could not be read: " + e.getMessage(), e);
   }

   public void setFilterList(IFilteredList<LogItem> filterList) {
      this.filterList = filterList;
   }

   public void setLogFormat(LogFormat logFormat) {
      this.logFormat = logFormat;
   }

   public void setLogFileMgr(LogFileManager logFileMgr) {
      this.logFileMgr = logFileMgr;
   }

   /**
    * Parses the staged files of the log format into the entry list.
    */
   public void parseFilesIntoTable(IProgressMonitor monitor) {
      try {
         parser.parse(logFormat, filterList, monitor);
      } catch (Exception e) {
         handleReadFileException(e);
      }
   }

   /**
    * Copies the files into the staging directory of the log.
    */
   public void marshalLogFiles(List<RAFile> raFiles, IProgressMonitor monitor) {
      try {
         logFileMgr.stageLogFiles(raFiles, monitor, this);
      } catch (Exception e) {
         handleCopyFileException(e);
      }
   }
}
