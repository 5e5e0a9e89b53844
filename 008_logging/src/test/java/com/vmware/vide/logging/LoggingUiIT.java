/*
 * Integration test run inside the started IDE. It writes a unique marker to standard out, standard
 * error and the platform log, and polls the log file named after the product until the marker
 * shows up. It then checks the format of each line and checks that the log bundle contains that
 * file.
 */
package com.vmware.vide.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.logging.bundle.LogBundleFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

/** In the running IDE: the log folder gets the IDE's log and the standard streams, and is zipped. */
public class LoggingUiIT {

   @Test
   public void ideLogGoesToTheLogFolderAndIntoTheLogBundle() throws Exception {
      String product = System.getProperty("eclipse.product");
      if (product == null) {
         // an IDE started with -application only: the log file has the default name
         product = "vmwb";
         System.setProperty("eclipse.product", product);
      }
      // nanoTime makes the marker unique, so lines left in the same log by earlier runs cannot
      // satisfy the checks.
      String marker = "log-marker-" + System.nanoTime();
      File log = null;
      String text = "";
      // the start-up hook runs in the background after the workbench opens
      for (int i = 0; i < 60 && !text.contains(marker + " err"); i++) {
         // Each pass writes all three lines again and rereads both the folder property and the
         // file, since either may only appear once the hook has run. Sixty one-second passes bound
         // the wait.
         System.out.println(marker + " out");
         System.err.println(marker + " err");
         Platform.getLog(Platform.getBundle("com.vmware.vide.logging"))
               .log(new Status(IStatus.WARNING, "com.vmware.vide.logging", marker + " platform"));
         Thread.sleep(1000);
         String dir = System.getProperty(PlatformLoggingController.LOG_DIR_PROP);
         // While the property is unset, log stays null, which the first assertion reports.
         log = dir == null ? null : new File(dir, product + ".log");
         text = log != null && log.isFile() ? Files.readString(log.toPath()) : "";
      }
      assertNotNull("com.vmware.vide.log.dir not set at start-up", log);
      assertTrue(log + ": " + text, text.contains("INFO  System.out - " + marker + " out"));
      assertTrue(log + ": " + text, text.contains("ERROR System.err - " + marker + " err"));
      assertTrue(log + ": " + text, text.contains(marker + " platform"));

      // A fresh temporary folder receives the bundle, so the zip's name depends only on the
      // product.
      File out = Files.createTempDirectory("logbundle").toFile();
      File zip = LogBundleFactory.createLogBundle(out);
      assertEquals(new File(out, product + ".zip"), zip);
      try (ZipFile z = new ZipFile(zip)) {
         // The zip entry has the log file's own name.
         assertTrue(new String(z.getInputStream(z.getEntry(log.getName())).readAllBytes()).contains(marker));
      }
   }
}
