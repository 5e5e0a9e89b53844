/*
 * Controls a single process-wide script recording session through one shared instance.
 * startRecording opens a shell or batch recording for the chosen file, writes a header, and
 * registers a LogBrowserShellScriptRecorder with LogBrowserScriptRecorderManager so that later
 * recorder calls land in the script. stopRecording unregisters it, writes a footer, flushes the
 * recording and clears the session state. Both methods lock the instance, so start and stop cannot
 * interleave.
 */
package com.vmware.vide.vlogbrowser.core.script.recorder;

import com.vmware.vide.utils.script.recorder.IScriptRecording;
import com.vmware.vide.utils.script.recorder.ShellScriptBatchFileRecording;
import com.vmware.vide.vlogbrowser.core.script.api.ILogBrowserScriptRecorder;
import com.vmware.vide.vlogbrowser.core.script.api.LogBrowserScriptRecorderManager;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ScriptRecorderManager {

   private static ScriptRecorderManager instance = new ScriptRecorderManager();

   public static ScriptRecorderManager getInstance() {
      return instance;
   }

   private boolean isRecording = false;
   private File recordingFile = null;
   private IScriptRecording recording = null;

   public boolean isRecording() {
      return isRecording;
   }

   public boolean startRecording(File file) {

      synchronized (this) {
         // A second start during an active session is refused with false and leaves the current
         // recording in place.
         if (isRecording) {
            return false;
         }

         recordingFile = file;
         String extension = FilenameUtils.getExtension(file.getName());
         // For example, "run.bat" selects batch syntax and "run.sh" selects shell syntax; a name
         // with no extension gives an empty extension and so selects shell syntax.
         boolean isBatchFile = (extension!=null && extension.endsWith("bat"));
         recording = new ShellScriptBatchFileRecording(recordingFile, isBatchFile); 

         recording.append(recording.getScriptCommentPrefix()+"Enable echoing all commands issued in the script. Delete this line if you do not want that...");
         recording.append(recording.getScriptEOL());
         // Batch scripts turn on echo with "echo on" and shell scripts with "set -x", so the
         // replayed script shows each command it runs.
         recording.append(isBatchFile ? "echo on" : "set -x");
         recording.append(recording.getScriptEOL());
         recording.append(recording.getScriptEOL());
         recording.append(recording.getScriptCommentPrefix()+"Recording started at "+getCurrentTimeString()+recording.getScriptEOL());
         recording.append(recording.getScriptEOL());

         ILogBrowserScriptRecorder lbShellScriptRecorder = 
               new LogBrowserShellScriptRecorder(recording);

         // After this call, log browser actions are recorded through the new recorder, and only
         // then is the session marked active.
         LogBrowserScriptRecorderManager.getInstance().setImplementationRecorder(lbShellScriptRecorder);

         isRecording = true;
         return true;
      }
   }

   private String getCurrentTimeString() {
      return DateFormat.getDateTimeInstance().format(new Date());
   }

   public String stopRecording(IProgressMonitor progressMonitor) {

      synchronized (this) {

         if (!isRecording) {
            return null;
         }

         // Unregistering first keeps any further recorder calls from being written after the stop
         // comment.
         LogBrowserScriptRecorderManager.getInstance().setImplementationRecorder(null);
         recording.append(recording.getScriptEOL());
         recording.append(recording.getScriptCommentPrefix()+"Recording stopped at "+getCurrentTimeString()+recording.getScriptEOL());

         recording.flush(progressMonitor);

         // The path is read before the fields are cleared, so the caller still receives it after
         // the session has ended.
         String scriptFilePath = recordingFile.getAbsolutePath();
         
         recording = null;
         recordingFile = null;
         isRecording = false;
         return scriptFilePath;
      }
   }

   private ScriptRecorderManager() {
   }

}
