/*
 * Integration test for a local support bundle. It builds a small gzipped tar with two logs and
 * checks that the archive's system type and host are detected. It then creates one .logx per log
 * in a workspace project, and stages and parses the hostd one. Staging has to place the extracted
 * log under the cache directory named by the config's unique id. The test needs a tar command on
 * the path.
 */
package com.vmware.vide.vlogbrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts;
import com.vmware.vide.vlogbrowser.core.fileops.BaseLogWorker;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileManager;
import com.vmware.vide.vlogbrowser.core.fileops.LogxFileSetCreator;
import com.vmware.vide.vlogbrowser.core.model.LogItemFilteredList;
import com.vmware.vide.vlogbrowser.core.model.LogSystemType;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.LogParser;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A local support bundle is recognised, its .logx set is created and its files are staged
 * from the bundle into the cache.
 */
public class SupportBundleIT {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private File makeBundle() throws Exception {
      File root = tmp.newFolder("bundle");
      // The top folder name carries the host, which detection is expected to return as the dir.
      // The logs sit under var/log inside that folder.
      File logDir = new File(root, "esx-myhost.example.com-2024-03-04--06.45/var/log");
      logDir.mkdirs();
      // Three entries, the second followed by an indented continuation line that must become that
      // entry's extra. The trailing empty string ends the file with a newline.
      Files.write(new File(logDir, "hostd.log").toPath(), String.join("\n",
            "2024-03-03T23:59:00.000Z info hostd[2099] [sub=Default] Host agent started",
            "2024-03-04T06:45:00.000Z warning hostd[2101] [sub=Vimsvc] Task failed",
            "  detail: datastore busy",
            "2024-03-04T06:46:00.000Z info hostd[2099] [sub=Default] Task done", "").getBytes());
      Files.write(new File(logDir, "vmkernel.log").toPath(),
            "2024-03-04T06:45:00.000Z cpu1:2097)ScsiDevice: device online\n".getBytes());
      File tgz = new File(tmp.getRoot(), "bundle.tgz");
      // -C stores paths relative to the bundle root, so the archive starts at the host folder.
      // inheritIO shows tar's output, and an exit code other than 0 fails the test.
      Process tar = new ProcessBuilder("tar", "czf", tgz.getPath(), "-C", root.getPath(),
            "esx-myhost.example.com-2024-03-04--06.45").inheritIO().start();
      assertEquals(0, tar.waitFor());
      return tgz;
   }

   @Test
   public void bundleIsRecognisedAndStaged() throws Exception {
      TargetManagerPlugin.getTheTargetManager().init();
      File tgz = makeBundle();
      ILogBrowserManager manager = LogBrowserPlugin.getDefault().getLogBrowserManager();
      LogSystemType type = manager.getArchiveFileType("Local", tgz.getPath(), null);
      assertEquals("ESXi", type.getSystem());
      assertEquals("myhost", type.getDir());

      LogxFileSetCreator creator = new LogxFileSetCreator();
      creator.setProject("Bundle IT");
      creator.addLogxFilesToList("Local", null, "[VMware Log Bundle]", tgz.getPath(),
            tgz.getParent() + File.separator, tgz.getName(), false);
      // No problem is reported for the collected .logx names before they are created.
      assertNull(creator.checkLogxFilenames());
      for (LogxFile lx : creator.getLxFiles()) {
         LogxFileSetCreator.createLogxFile("Bundle IT", lx, null, null);
      }
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Bundle IT");
      // Each generated .logx is named host_log_vmsp.logx, one per log file in the bundle.
      IFile hostd = project.getFile("myhost_hostd_vmsp.logx");
      assertTrue(hostd.exists());
      assertTrue(project.getFile("myhost_vmkernel_vmsp.logx").exists());

      ConfigParser cfg;
      try (InputStream in = hostd.getContents()) {
         cfg = new ConfigParser(hostd.getLocation().toFile(), in);
      }
      LogFormat format = cfg.getLogFormat();
      LogFileManager mgr = new LogFileManager(cfg);
      mgr.prepareStagingDir(true);
      List<RAFile> files = mgr.getFileList();
      // Each generated .logx covers a single log, so exactly one file is listed.
      assertEquals(1, files.size());
      LogItemFilteredList list = new LogItemFilteredList("hostd", null);
      BaseLogWorker worker = new BaseLogWorker(new LogParser());
      worker.setFilterList(list);
      worker.setLogFormat(format);
      worker.setLogFileMgr(mgr);
      worker.marshalLogFiles(files, new NullProgressMonitor());
      // The staged path must lie inside this config's cache directory and keep the log's own file
      // name.
      File staged = new File(files.get(0).getTargetFilePath(true));
      assertTrue(staged.getPath(), staged.getPath().startsWith(
            new File(LogBrowserConsts.CACHE_DIR, cfg.getUniqueID()).getPath()));
      assertEquals("hostd.log", staged.getName());
      format.loadNewRAFileList(files);
      worker.parseFilesIntoTable(new NullProgressMonitor());
      // Four lines give three entries because the continuation line joins the warning entry at row
      // 1.
      assertEquals(3, list.size());
      assertEquals("  detail: datastore busy", list.get(1).getLogExtra(format));
      format.closeAllRandAccFiles();
      mgr.prepareStagingDir(true);
   }
}
