/*
 * Collects script text in memory and writes it to a shell or batch file when flushed. The
 * constructor seeds the buffer with a header whose comment prefix and shebang depend on
 * isBatchFile. Each append call adds to the buffer, and flush writes everything buffered since the
 * last successful flush and then empties the buffer. append and flush synchronize on the instance,
 * and the first successful flush replaces any existing file.
 */
package com.vmware.vide.utils.script.recorder;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.eclipse.core.runtime.IProgressMonitor;

public class ShellScriptBatchFileRecording implements IScriptRecording {

   /**
    * Holds only text not yet written to disk; it is cleared after each successful write.
    */
   private StringBuffer buffer = new StringBuffer(2048);
   /**
    * Locking on this means outside code synchronizing on the recording shares the same lock.
    */
   private Object mutex = this;
   File file;
   boolean isBatchFile;
   /**
    * Stays false until a write succeeds, so an earlier file is deleted only on the first effective
    * flush.
    */
   private boolean fileStarted;
   private static final String EOL = "\n";

   public ShellScriptBatchFileRecording(File file, boolean isBatchFile) {
      this.file = file;
      this.isBatchFile = isBatchFile;
      // Header and blank line go into the buffer only; nothing reaches disk until flush.
      append(getScriptFileHeader());
      append(getScriptEOL());
   }

   @Override
   public IScriptRecording append(String s) {
      synchronized (mutex) {
         buffer.append(s);
      }
      return this;
   }

   @Override
   public IScriptRecording append(CharSequence s) {
      synchronized (mutex) {
         buffer.append(s);
      }
      return this;
   }

   @Override
   public String getScriptFileHeader() {
      StringBuilder buffer = new StringBuilder(256);
      if (!isBatchFile) {
         // Only shell scripts get the shebang line; batch files start directly with a REM comment.
         buffer.append("#!/bin/sh").append(getScriptEOL());
      }
      buffer.append(getScriptCommentPrefix());
      buffer.append("**********************************************************")
            .append(getScriptEOL());
      buffer.append(getScriptCommentPrefix());
      buffer.append("VMware log browser recorder generated script").append(getScriptEOL());
      return buffer.toString();
   }

   @Override
   public String getScriptCommentPrefix() {
      if (isBatchFile) {
         return "REM ";
      }
      return "# ";
   }

   @Override
   public String getScriptEOL() {
      // Both script kinds use "\n" as the line ending.
      return EOL;
   }

   @Override
   public void flush(IProgressMonitor progressMonitor) {
      synchronized (mutex) {
         try {
            if (progressMonitor != null) {
               progressMonitor.beginTask("Appending script content", IProgressMonitor.UNKNOWN);
            }
            String unflushedContent = buffer.toString();
            // The file is deleted on the first flush, so opening it in append mode writes the
            // buffered text into an empty file; errors are printed, not thrown.
            if (!fileStarted && file.exists()) {
               file.delete();
            }
            Writer writer = new FileWriter(file, true);
            try {
               writer.write(unflushedContent);
            } finally {
               writer.close();
            }
            // These run only after the write succeeds; on an exception the buffer keeps its text
            // and the next flush retries it.
            fileStarted = true;
            buffer.delete(0, buffer.length());
            if (progressMonitor != null) {
               progressMonitor.done();
            }
         } catch (Exception e) {
            // The exception is printed, not rethrown, and the monitor's done() is skipped.
            e.printStackTrace();
         }
      }
   }

   @Override
   public File getFile() {
      return file;
   }

}
