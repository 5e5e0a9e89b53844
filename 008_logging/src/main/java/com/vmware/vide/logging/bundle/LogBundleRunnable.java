package com.vmware.vide.logging.bundle;

import com.vmware.vide.logging.PlatformLoggingController;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple runnable that zips up all eclipse host logs.
 *  
 */
public class LogBundleRunnable implements Runnable {
   private static final String ECLIPSE_PRODUCT_PROP = "eclipse.product";
   private static final Logger logger = LoggerFactory
         .getLogger(LogBundleRunnable.class);
   private File outputDir;
   private ILogBundleReadyListener listener;

   private class LogFileFilter implements FileFilter {
      private String productName;

      public LogFileFilter(String productName) {
         this.productName = productName;
      }

      @Override
      public boolean accept(File path) {
         return path.getName().startsWith(productName);
      }
   }

   public LogBundleRunnable(File outputDir, ILogBundleReadyListener listener) {
      this.outputDir = outputDir;
      this.listener = listener;
   }

   /**
    * Each log is stored under its bare file name. Every stream is closed even when a copy fails,
    * and an existing zip is overwritten.
    */
   private void createLogBundle(File zip, File[] logs) throws IOException {
      ZipOutputStream outStream = null;

      // Initialize the zip stream
      try {
         outStream = new ZipOutputStream(new FileOutputStream(zip));
         byte[] buffer = new byte[1024];

         // Add each log into the zip
         for (File log : logs) {
            FileInputStream inStream = null;
            try {
               inStream = new FileInputStream(log);
               outStream.putNextEntry(new ZipEntry(log.getName()));
               int len;
               while ((len = inStream.read(buffer)) > 0) {
                  outStream.write(buffer, 0, len);
               }
            } finally {
               // Close the entry
               outStream.closeEntry();

               // Close the input stream for this log
               if (inStream != null) {
                  inStream.close();
               }
            }
         }
      } finally {
         // Close the out stream
         if (outStream != null) {
            outStream.close();
         }
      }
   }

   @Override
   public void run() {
      File bundle = null;
      String logDir = PlatformLoggingController.getInstance().getLogDirPath();
      File dir = new File(logDir);

      // Get the prefix of the logs to be zipped
      String productName = System.getProperty(ECLIPSE_PRODUCT_PROP);
      if (productName != null) {

         // Get the files that need to be zipped
         FileFilter filter = new LogFileFilter(productName);
         // Null when the directory is missing or unreadable, empty when nothing matches. Both
         // leave bundle null.
         File[] logs = dir.listFiles(filter);
         if (logs != null && logs.length > 0) {
            try {
               // Named after the product, e.g. "foo" gives outputDir/foo.zip.
               bundle = new File(outputDir, productName + ".zip");
               createLogBundle(bundle, logs);
            } catch (IOException e) {
               // Drop any partial zip so the listener gets null after an IOException.
               logger.error("Unable to create log bundle", e);
               bundle.delete();
               bundle = null;
            }
         }
      }
      // The listener is called exactly once per run, with null when nothing was bundled.
      if (listener != null) {
         listener.onReady(bundle);
      }
   }
}
