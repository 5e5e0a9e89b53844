/*
 * Keeps one process-wide entry point for recording log browser actions. Callers obtain the
 * recorder once through getInstance().getRecorder(), which always returns the same decorator, and
 * call it whenever an action happens. setImplementationRecorder can swap the real recorder behind
 * that decorator at any time. Swaps and forwarded calls synchronize on the manager instance. A
 * recorder is therefore never replaced in the middle of a call, and recorded calls never overlap
 * one another.
 */
package com.vmware.vide.vlogbrowser.core.script.api;

import java.io.File;

public class LogBrowserScriptRecorderManager {
   /**
    * Created eagerly during class initialization, so getInstance needs no locking and never
    * returns null.
    */
   private static LogBrowserScriptRecorderManager instance = new LogBrowserScriptRecorderManager();
   /**
    * Created once in the constructor and never replaced. References handed out by getRecorder stay
    * valid across implementation swaps.
    */
   private LogBrowserScriptRecorderDecorator recorder;
   /**
    * Field initializers run before the constructor body, so mutex already refers to this manager
    * when it is passed to the decorator.
    */
   private Object mutex = this;

   private LogBrowserScriptRecorderManager() {
      recorder = new LogBrowserScriptRecorderDecorator(mutex);
   }
   public static LogBrowserScriptRecorderManager getInstance() {
      return instance;
   }
   /**
    * Returns the decorator, not the current implementation, so callers need not look up the
    * recorder again after setImplementationRecorder.
    */
   public ILogBrowserScriptRecorder getRecorder() {
      return recorder;
   }
   /**
    * Passing null switches back to the no-op recorder rather than storing null, so forwarded calls
    * never hit a null delegate.
    */
   public void setImplementationRecorder(ILogBrowserScriptRecorder implementation) {
      recorder.setRecorder(implementation);
   }

   /**
    * Forwards every interface method to the current delegate while holding the shared mutex. Each
    * delegate call therefore runs under the lock: a slow implementation delays all other recording
    * threads and any pending swap. A delegate that calls back into the recorder on the same thread
    * does not deadlock, because Java monitors are reentrant.
    */
   private class LogBrowserScriptRecorderDecorator implements ILogBrowserScriptRecorder {
      private Object mutex;
      private ILogBrowserScriptRecorder recorder;
      /**
       * Kept in a final field so that resetting to no recording reuses one instance.
       */
      private final ILogBrowserScriptRecorder nullRecorder;

      public LogBrowserScriptRecorderDecorator(Object mutex) {
         this.nullRecorder = new NullLogBrowserScriptRecorder();
         this.mutex = mutex;
         // Starts with the no-op delegate, so calls made before any implementation is registered
         // are silently dropped.
         this.recorder = this.nullRecorder;
      }
      public void setRecorder(ILogBrowserScriptRecorder implementation) {
         // Takes the same lock as the forwarding methods, so a swap waits for any call in progress
         // to finish.
         synchronized(mutex) {
            if (implementation == null) {
               this.recorder = this.nullRecorder;
            } else {
               this.recorder = implementation;
            }
         }
      }
      public void getProjectManifest(String project) {
         synchronized(mutex) {
            // Each forwarding method reads the delegate inside the lock, so it sees the latest
            // value stored by setRecorder.
            this.recorder.getProjectManifest(project);
         }
      }
      @Override
      public void getLogTypes(String host, String hostType, String hostVer) {
         synchronized(mutex) {
            this.recorder.getLogTypes(host, hostType, hostVer);
         }
      }
      @Override
      public void getManifest(String prjName, String resName) {
         synchronized(mutex) {
            this.recorder.getManifest(prjName, resName);
         }
      }
      @Override
      public void getRefreshProgress(String prjName, String resName) {
         synchronized(mutex) {
            this.recorder.getRefreshProgress(prjName, resName);
         }
      }
      @Override
      public void refreshLogs(String prjName, String resName) {
         synchronized(mutex) {
            this.recorder.refreshLogs(prjName, resName);
         }
      }
      @Override
      public void defineLog(String typeName, File file) {
         synchronized(mutex) {
            this.recorder.defineLog(typeName, file);
         }
      }
      @Override
      public void selectLog(String prjName, String hostName, String logxType, String path) {
         synchronized(mutex) {
            this.recorder.selectLog(prjName, hostName, logxType, path);
         }
      }
      @Override
      public void getCount(String prjName, String resName) {
         synchronized(mutex) {
            this.recorder.getCount(prjName, resName);
         }
      }
      @Override
      public void getColumnList(String prjName, String resName) {
         synchronized(mutex) {
            this.recorder.getColumnList(prjName, resName);
         }
      }
      @Override
      public void getEntryList(String prjName, String resName,
            String filterString, String firstIndex, String count) {
         synchronized(mutex) {
            this.recorder.getEntryList(prjName, resName, filterString, firstIndex, count);
         }
      }
      @Override
      public void findPattern(String prjName, String resName,
            String pattern, String firstIndex, String time) {
         synchronized(mutex) {
            this.recorder.findPattern(prjName, resName, pattern, firstIndex, time);
         }
      }
      @Override
      public void adjustTime(String prjName, String resName, String timeString) {
         synchronized(mutex) {
            this.recorder.adjustTime(prjName, resName, timeString);
         }
      }
      @Override
      public void getFilters(String prjName, String resName) {
         synchronized(mutex) {
            this.recorder.getFilters(prjName, resName);
         }
      }
      @Override
      public void getFilters(String prjName, String resName, String filterName) {
         synchronized(mutex) {
            this.recorder.getFilters(prjName, resName, filterName);
         }
      }
      @Override
      public void applyFilter(String prjName, String resName, String filterString, String aroundString) {
         synchronized(mutex) {
            this.recorder.applyFilter(prjName, resName, filterString, aroundString);
         }
      }
      @Override
      public void applyFilterByName(String prjName, String resName, String filterName) {
         synchronized(mutex) {
            this.recorder.applyFilterByName(prjName, resName, filterName);
         }
      }
      @Override
      public void saveFilter(String prjName, String resName, String filterName, String filterXml) {
         synchronized(mutex) {
            this.recorder.saveFilter(prjName, resName, filterName, filterXml);
         }
      }
      @Override
      public void deleteFilter(String prjName, String resName, String filterName) {
         synchronized(mutex) {
            this.recorder.deleteFilter(prjName, resName, filterName);
         }
      }
      @Override
      public void fetchLogFileOrBundle(String prjName, String hostName, String resName) {
         synchronized(mutex) {
            this.recorder.fetchLogFileOrBundle(prjName, hostName, resName);
         }
      }
      @Override
      public void deleteLogFile(String prjName, String hostName, String resName) {
         synchronized(mutex) {
            this.recorder.deleteLogFile(prjName, hostName, resName);
         }
      }
      @Override
      public void unfilter(String prjName, String resName) {
         synchronized(mutex) {
            this.recorder.unfilter(prjName, resName);
         }
      }
      @Override
      public void downloadAndStageLogFiles(String prjName, String[] logxTypes, String hostName,
            String hostType, String userName, String password, String path) {
         synchronized(mutex) {
            // Passes the array reference through unchanged, so the delegate sees whatever the
            // caller holds in it.
            this.recorder.downloadAndStageLogFiles(prjName, logxTypes, hostName, hostType, userName, password, path);
         }
      }
      @Override
      public void export(String prjName, String resName, String format, String localFilePath,
            boolean filteredEntriesOnly) {
         synchronized(mutex) {
            // Forwarded like every other method; exceptions from the delegate propagate to the
            // caller after the lock is released.
            this.recorder.export(prjName, resName, format, localFilePath, filteredEntriesOnly);
         }
      }
   }
   /**
    * No-op implementation of every interface method. The decorator uses it while no real recorder
    * is registered and again after setImplementationRecorder(null).
    */
   private class NullLogBrowserScriptRecorder implements ILogBrowserScriptRecorder {
      @Override
      public void getProjectManifest(String project) {}
      @Override
      public void getLogTypes(String host, String hostType, String hostVer) {}
      @Override
      public void getManifest(String prjName, String resName) {}
      @Override
      public void getRefreshProgress(String prjName, String resName) {}
      @Override
      public void refreshLogs(String prjName, String resName) {}
      @Override
      public void defineLog(String typeName, File file) {}
      @Override
      public void selectLog(String prjName, String hostName, String logxType, String path) {}
      @Override
      public void getCount(String prjName, String resName) {}
      @Override
      public void getColumnList(String prjName, String resName) {}
      @Override
      public void getEntryList(String prjName, String resName,
            String filterString, String firstIndex, String count) {}
      @Override
      public void findPattern(String prjName, String resName,
            String pattern, String firstIndex, String time) {}
      @Override
      public void adjustTime(String prjName, String resName, String timeString) {}
      @Override
      public void getFilters(String prjName, String resName) {}
      @Override
      public void getFilters(String prjName, String resName, String filterName) {}
      @Override
      public void applyFilter(String prjName, String resName, String filterString, String aroundString) {}
      @Override
      public void applyFilterByName(String prjName, String resName, String filterName) {}
      @Override
      public void saveFilter(String prjName, String resName, String filterName, String filterXml) {}
      @Override
      public void deleteFilter(String prjName, String resName, String filterName) {}
      @Override
      public void fetchLogFileOrBundle(String prjName, String hostName, String resName) {}
      @Override
      public void deleteLogFile(String prjName, String hostName, String resName) {}
      @Override
      public void unfilter(String prjName, String resName) {}
      @Override
      public void export(String prjName, String resName, String format, String localFilePath,
            boolean filteredEntriesOnly) {}
      @Override
      public void downloadAndStageLogFiles(String prjName, String[] logxTypes, String hostName,
            String hostType, String userName, String password, String path) {}
   }
}
