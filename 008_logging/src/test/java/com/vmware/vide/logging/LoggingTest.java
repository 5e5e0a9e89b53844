/*
 * Unit tests for the log folder controller, the tee print streams and the log bundle factory, all
 * driven through system properties. Each test points the log folder property at a temporary folder
 * and sets eclipse.product, whose value names the log file and the zip. Properties set here stay
 * set for later tests in the same JVM.
 */
package com.vmware.vide.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.logging.bundle.LogBundleFactory;
import com.vmware.vide.logging.listener.StderrFlushListener;
import com.vmware.vide.logging.listener.StdoutFlushListener;
import com.vmware.vide.logging.output.TeePrintStreamFactory;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The log folder setting, logback's two configurations, the tee streams and the log bundle. */
public class LoggingTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void logFolderGetsLogAndStandardStreamsAndIsZipped() throws Exception {
      System.setProperty("user.home", tmp.newFolder("home").getPath());
      File dir = tmp.newFolder("logs");
      System.setProperty(PlatformLoggingController.LOG_DIR_PROP, dir.getPath());
      // With this product name the log file is vmwbtest.log and the bundle is vmwbtest.zip.
      System.setProperty("eclipse.product", "vmwbtest");
      PlatformLoggingController.getInstance().checkAndSetLogFileLocation();

      // as the IDE's start-up hook does
      PrintStream out = System.out;
      // The original streams are kept so that the finally block can restore them even when a print
      // throws.
      PrintStream err = System.err;
      System.setOut(TeePrintStreamFactory.getTeePrintStream(new StdoutFlushListener(), out));
      System.setErr(TeePrintStreamFactory.getTeePrintStream(new StderrFlushListener(), err));
      try {
         // Worked example: "first line\r\n" ends a line without the \r, and the empty line after
         // it is not logged. "second " waits until println adds "line", which gives "second line".
         // With "trouble" that makes three log lines.
         System.out.print("first line\r\n\nsecond ");
         System.out.println("line");
         System.err.println("trouble");
      } finally {
         System.setOut(out);
         System.setErr(err);
      }
      String log = Files.readString(new File(dir, "vmwbtest.log").toPath());
      assertTrue(log, log.contains("INFO  System.out - first line\n"));
      assertTrue(log, log.contains("INFO  System.out - second line\n"));
      assertTrue(log, log.contains("ERROR System.err - trouble\n"));
      // split drops trailing empty strings, so a log that ends in a newline counts exactly its
      // lines, here three.
      assertEquals(log, 3, log.split("\n").length);

      File zip = LogBundleFactory.createLogBundle(tmp.getRoot());
      // The bundle is named after the product and placed in the folder passed in.
      assertEquals(new File(tmp.getRoot(), "vmwbtest.zip"), zip);
      try (ZipFile z = new ZipFile(zip)) {
         // Only the log file goes into the zip, unchanged.
         assertEquals(1, z.size());
         assertEquals(log, new String(z.getInputStream(z.getEntry("vmwbtest.log")).readAllBytes()));
      }
   }

   @Test
   public void bundleIntoMissingFolderGivesNoFile() throws Exception {
      File dir = tmp.newFolder("logs3");
      Files.writeString(new File(dir, "vmwbtest.log").toPath(), "line\n");
      System.setProperty(PlatformLoggingController.LOG_DIR_PROP, dir.getPath());
      System.setProperty("eclipse.product", "vmwbtest");
      // A destination folder that does not exist gives null instead of a zip.
      assertNull(LogBundleFactory.createLogBundle(new File(tmp.getRoot(), "missing")));
   }

   @Test
   public void unexpandedOrMissingFolderFallsBackToVmwbInHome() throws Exception {
      File home = tmp.newFolder("home2");
      System.setProperty("user.home", home.getPath());
      // With ${user.home} left unexpanded, the folder resolves to .vmwb under the user.home set
      // above, with a trailing separator.
      System.setProperty(PlatformLoggingController.LOG_DIR_PROP, "${user.home}/.vmwb");
      PlatformLoggingController.getInstance().checkAndSetLogFileLocation();
      String expected = home.getPath() + File.separator + ".vmwb" + File.separator;
      assertEquals(expected, System.getProperty(PlatformLoggingController.LOG_DIR_PROP));
      System.clearProperty(PlatformLoggingController.LOG_DIR_PROP);
      // After the property is cleared the controller still returns the same path, so it keeps the
      // value itself.
      assertEquals(expected, PlatformLoggingController.getInstance().getLogDirPath());
   }
}
