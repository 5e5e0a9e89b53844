/*
 * Eclipse job that loads all log files into a LogTableViewer off the UI thread and then passes
 * details of the log set to the script recorder. Scheduling depends on the target manager. If the
 * manager is not initialized, shouldSchedule registers this job as an init listener and declines
 * the schedule. When phaseComplete(0) arrives, it unregisters the job and calls schedule again.
 * After loading, recordingHook gathers the log format name, the project name, the first source's
 * host and archive path, and that host's credentials, then calls downloadAndStageLogFiles.
 */
package com.vmware.vide.vlogbrowser.ui.runners;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManagerInitListener;
import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.script.api.ILogBrowserScriptRecorder;
import com.vmware.vide.vlogbrowser.core.script.api.LogBrowserScriptRecorderManager;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes our LogTableViewer's service to load our log files and load them
 * asynchronously so as to not freeze up the UI.
 */
public class LogLoadRunner extends Job implements ITargetManagerInitListener {

   private static final Logger logger = LoggerFactory
         .getLogger(LogLoadRunner.class);  
   
   private LogTableViewer viewer;
   /**
    * This flag is passed straight to loadAllLogFilesInTable; RefreshHandler sets it to true.
    */
   private boolean forceReload;
   /**
    * The recorder is fetched once, when the class is initialized, and all instances share it.
    */
   private static final ILogBrowserScriptRecorder recorder = LogBrowserScriptRecorderManager
         .getInstance().getRecorder();
   
   public LogLoadRunner(LogTableViewer viewer, boolean forceReload,
         String message) {
      super(message);
      this.viewer = viewer;
      this.forceReload = forceReload;
      viewer.getLogWorker().prepareToRun(this);
   }
   
   @Override
   protected IStatus run(final IProgressMonitor monitor) {
      monitor.beginTask("Initializing", 20);  // 19 units for loading, 1 for the recording hook
      // SubProgressMonitor maps the viewer's own task onto 19 of the parent's 20 units.
      viewer.loadAllLogFilesInTable(forceReload,
            new SubProgressMonitor(monitor, 19));
      recordingHook();
      monitor.worked(1);
      monitor.done();
      return Status.OK_STATUS;
   }
   
   @Override
   public boolean shouldSchedule() {

      // Wait for target manager initialization
      if (!TargetManagerPlugin.getTheTargetManager().isInitialized()) {

         TargetManagerPlugin.getTheTargetManager().addInitListener(this);

         // Returning false means this schedule request is dropped; phaseComplete schedules the job
         // again later.
         return false;
      }

      return true;
   }

   @Override
   public void phaseComplete(int phase) {
      if (phase == 0) {
         
         // The listener is removed before scheduling, so later phase callbacks cannot schedule the
         // job a second time.
         TargetManagerPlugin.getTheTargetManager().removeInitListener(this);

         schedule();
      }
   }
   
   private void recordingHook() {
      try {
         String logxType = viewer.getLogFormat().getName();
         String userName = null;
         String password = null;
         String hostType = null;
         String hostName = null;

         String prjName = viewer.getProjectName();

         String path = null;

         // Only the first source's host and path are used for the whole log set.
         ConfigParser.SourceInfo[] infos = viewer.getConfigParser().getSourceInfos();

         if (infos != null && infos.length != 0) {
            hostName = infos[0].getHost();
            path = infos[0].getArchiveFilepath();
         }

         // With no host, the user, password and host type stay null, but the recorder is still
         // called with the project, format and path.
         if (hostName != null) {
            // Get user credentials.

            ITarget target = TargetManagerPlugin.getTheTargetManager()
                  .findTarget(hostName);

            if (target != null) {
               userName = target.getUserId();
               password = target.getPassword(false);
               hostType = target.getTargetType();
            }

         }

         recorder.downloadAndStageLogFiles(
            prjName,
            new String[] { logxType },
            hostName, 
            hostType, 
            userName, 
            password, 
            path);

      } catch (Exception e) {
         // Failures here are only logged, so the job still returns OK after a load that succeeded.
         logger.error(e.getMessage(), e);
      }
   }
}
