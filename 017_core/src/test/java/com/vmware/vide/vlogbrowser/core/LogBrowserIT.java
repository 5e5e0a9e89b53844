/*
 * Integration tests that run the log browser inside the running platform. They check template
 * lookup across bundled, extension and custom folders, the loading and parsing of local files
 * named in a generated .logx, and the error given for a missing file. Resources are copied into a
 * temporary folder for each test, and logx builds a new .logx from the app template on every call.
 * The target manager is initialised once, before any test runs.
 */
package com.vmware.vide.vlogbrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.vlogbrowser.core.fileops.BaseLogWorker;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileManager;
import com.vmware.vide.vlogbrowser.core.model.LogItemFilteredList;
import com.vmware.vide.vlogbrowser.core.model.LogItemSerializator;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.LogParser;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The templates, a .logx parsed over local files and a missing log file, in the running
 * platform, headless.
 */
public class LogBrowserIT {
   /**
    * JUnit creates and deletes a new folder for each test method, so staged files and generated
    * .logx files never carry over between tests.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @BeforeClass
   public static void initTargets() throws Exception {
      // as the headless server does at start
      TargetManagerPlugin.getTheTargetManager().init();
   }

   /**
    * Copies a classpath resource into dir under the resource's own file name, replacing any
    * earlier copy; if the resource is missing, getResourceAsStream returns null and Files.copy
    * throws.
    */
   static File copyResource(String resource, File dir) throws Exception {
      File file = new File(dir, new File(resource).getName());
      try (InputStream in = LogBrowserIT.class.getResourceAsStream(resource)) {
         Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return file;
   }

   private static List<String> names(LogxFile[] templates) {
      List<String> names = new ArrayList<String>();
      for (LogxFile t : templates) {
         names.add(t.getLogFormatName());
      }
      return names;
   }

   @Test
   public void templatesOfTheBundleExtensionPointAndCustomFolder() throws Exception {
      ILogBrowserManager manager = LogBrowserPlugin.getDefault().getLogBrowserManager();
      assertNotNull("no log browser manager", manager);
      File custom = tmp.newFolder("custom");
      // The custom template is the ext-app template with its format name changed from "ext app" to
      // "my app", so both appear in the ESXi list and can be told apart.
      Files.write(new File(custom, "my-hostd.logx").toPath(), new String(
            Files.readAllBytes(copyResource("/testtemplates/ext-app.logx", tmp.getRoot()).toPath()),
            "UTF-8").replace("ext app", "my app").getBytes("UTF-8"));
      manager.setCustomTemplateDirs(new String[] { custom.getPath() });
      try {
         List<String> esx = names(manager.getLogFormatsByHosttype("ESXi", "7.0", true));
         // The template from the custom folder is expected first in the ESXi list.
         assertEquals("my app", esx.get(0));
         assertTrue(esx.toString(), esx.containsAll(List.of("ext app", "hostd", "vmkernel")));
         assertTrue(esx.toString(), !esx.contains("vpxd") && !esx.contains("syslog"));
         List<String> linux = names(manager.getLogFormatsByHosttype("Linux SSH", "", false));
         assertTrue(linux.toString(), linux.containsAll(List.of("syslog", "Timestamped text log")));
         assertEquals("vc-vpxd.logx", manager.getLogxTemplateFile("VPXD", "").getName());
         // Seven formats in total, including the custom one while its folder is set.
         assertEquals(7, manager.getLogFormats().size());
      } finally {
         // Clearing the custom folders in finally keeps the plugin-wide manager from pointing at a
         // temporary folder that is about to be deleted.
         manager.setCustomTemplateDirs(new String[0]);
      }
   }

   /** A .logx over the given files, as the add-log-files action writes it. */
   private ConfigParser logx(String... logFiles) throws Exception {
      ConfigParser template;
      try (InputStream in = getClass().getResourceAsStream("/logs/app.logx")) {
         template = new ConfigParser(null, in);
      }
      // A new unique ID keeps each generated .logx distinct; the file paths are then joined with
      // ';' into a single argument.
      template.updateUniqueID();
      template.addLocalSrcLogElements(String.join(";", logFiles));
      // nanoTime in the name lets a test call logx more than once, because newFile fails on a name
      // that already exists.
      File file = tmp.newFile("app" + System.nanoTime() + ".logx");
      Files.write(file.toPath(), template.getXmlFromDocument().getBytes("UTF-8"));
      try (InputStream in = new FileInputStream(file)) {
         // The parser is rebuilt from the written file, so it is tied to that file the way a saved
         // .logx would be.
         return new ConfigParser(file, in);
      }
   }

   @Test
   public void logxLoadsItsLocalFiles() throws Exception {
      File dir = tmp.newFolder("logs");
      ConfigParser cfg = logx(copyResource("/logs/app.log", dir).getPath(),
            copyResource("/logs/app-1.log", dir).getPath());
      LogFormat format = cfg.getLogFormat();
      LogFileManager mgr = new LogFileManager(cfg);
      mgr.prepareStagingDir(true);
      List<RAFile> files = mgr.getFileList();
      // Under RAFile's order, app-1.log can only come first if its number 1 is inverted to -1,
      // which sorts below the 0 that app.log gets for having no number.
      assertEquals("app-1.log", files.get(0).getSrcFileName(false));
      LogItemFilteredList list = new LogItemFilteredList("app", new LogItemSerializator(format.getDateFormat()));
      BaseLogWorker worker = new BaseLogWorker(new LogParser());
      worker.setFilterList(list);
      worker.setLogFormat(format);
      worker.setLogFileMgr(mgr);
      // The steps run in this order: marshal the files, give the file list to the format, then
      // parse into the table behind list.
      worker.marshalLogFiles(files, new NullProgressMonitor());
      format.loadNewRAFileList(files);
      worker.parseFilesIntoTable(new NullProgressMonitor());
      assertEquals(11, list.size());
      assertEquals("Connection refused by db01", list.get(9).getLogField(4, format));
      // The random access files the format opened are closed before the staging folder is prepared
      // again.
      format.closeAllRandAccFiles();
      mgr.prepareStagingDir(true);
   }

   @Test
   public void missingLogFileGivesTheCodesMessage() throws Exception {
      File missing = new File(tmp.getRoot(), "gone.log");
      try {
         new LogFileManager(logx(missing.getPath())).getFileList();
         fail("no error for a missing log file");
      } catch (FileNotFoundException e) {
         // The expected message joins the folder path to the name with "/" and ends with "$" and a
         // newline, so it matches only where the path separator is "/".
         assertEquals("No log files on host localhost matching pattern:\n" + tmp.getRoot().getPath()
               + "/gone.log$\n", e.getMessage());
      }
   }
}
