/*
 * Background job that writes each contribution's stream as a zip entry named after that
 * contribution. It reports progress one unit per contribution and stops early if cancelled. It
 * always closes the zip, then calls the done listener with the file path and any first error, and
 * returns the matching status.
 */
package com.vmware.vide.utils.ui.supportbundle;

import com.vmware.vide.logging.supportbundle.ISupportBundleContribution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to create the zip file given a set of contributions.
 */
public class SupportBundleCreationJob extends Job {

   private static final Logger logger = LoggerFactory.getLogger(SupportBundleCreationJob.class);

   private final File outputFile;
   private final List<ISupportBundleContribution> contributions;
   private final DoneListener doneListener;

   /**
    * Called from the job once the zip has been closed. The error message and error are null when
    * no exception occurred.
    */
   public interface DoneListener {
      void bundleCreationComplete(String fullPathToBundle, String errorMessage, Throwable error);
   }

   public SupportBundleCreationJob(String name, File outputFile,
         List<ISupportBundleContribution> contributions, DoneListener doneListener) {
      super(name);
      this.outputFile = outputFile;
      this.contributions = contributions;
      this.doneListener = doneListener;
   }

   @Override
   protected IStatus run(IProgressMonitor monitor) {
      Exception errorDuringCreation = null;
      String errorMessage = null;
      int status = IStatus.OK;

      ZipOutputStream stream = null;
      try {
         // This opens, and truncates, the output file before any contribution is read. The file is
         // left behind even if a later step fails.
         stream = new ZipOutputStream(new FileOutputStream(outputFile));
         InputStream is;
         monitor.beginTask("Creating " + outputFile.getName(), contributions.size());
         for (ISupportBundleContribution contribution : contributions) {
            // A contribution whose stream is null gets no entry and is only logged.
            if (!((is = contribution.getInputStream()) == null)) {
               monitor.subTask("Compressing " + contribution.getName() + " ...");
               ZipEntry entry = new ZipEntry(contribution.getName());
               // Entry names come straight from the contributions. A repeated name makes
               // ZipOutputStream throw, which ends the loop and marks the job as an error.
               stream.putNextEntry(entry);
               try {
                  IOUtils.copy(is, stream);
               } finally {
                  // The source stream is closed even when the copy fails.
                  IOUtils.closeQuietly(is);
               }
               stream.closeEntry();
            }
            else {
               logger.info("support bundle contribution '{}' returned null input stream",
                           contribution.getName());
            }
            monitor.worked(1);
            // Cancellation is checked only after a contribution has finished, so the entry in
            // progress is completed before the loop stops.
            if (monitor.isCanceled()) {
               status = IStatus.CANCEL;
               break;
            }
         }
      } catch (Exception e) {
         errorMessage = "Exception while creating support bundle: " + e.getMessage();
         errorDuringCreation = e;
         status = IStatus.ERROR;
      }

      if (stream != null) {
         try {
            stream.close();
         } catch (Exception e) {
            // A failure while closing is reported only when no earlier exception was recorded, so
            // the first cause is the one that is kept.
            if (errorDuringCreation == null) {
               errorMessage = "Exception while creating support bundle: " + e.getMessage();
               errorDuringCreation = e;
               status = IStatus.ERROR;
            }
         }
      }
      monitor.done();
      if (doneListener != null) {
         doneListener.bundleCreationComplete(outputFile.getAbsolutePath(),
                                             errorMessage,
                                             errorDuringCreation);
      }
      // Returns the same message and exception that were handed to the listener, with status code
      // 0.
      return new Status(status, "com.vmware.vide.utils.ui", 0, errorMessage, errorDuringCreation);
   }
}
