/*
 * Integration test that runs a whole remote load against an ssh target configured from environment
 * variables. It uploads the two test logs to a fresh remote directory and writes a .logx pointing
 * there. It then lets LogFileManager list and stage the remote files and parses them into 11
 * entries. Without a password the test is skipped. The finally block deletes the remote directory
 * and removes the target even when an assertion fails.
 */
package com.vmware.vide.vlogbrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.vlogbrowser.core.fileops.BaseLogWorker;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileManager;
import com.vmware.vide.vlogbrowser.core.model.LogItemFilteredList;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.LogParser;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Log files listed and staged from an ssh target, the local sshd of .ci/setup-sshd.sh
 * (VMWB_TEST_SSH_HOST, VMWB_TEST_SSH_USER, VMWB_TEST_SSH_PASSWORD).
 */
public class RemoteLogIT {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void remoteFilesAreListedStagedAndParsed() throws Exception {
      String password = System.getenv("VMWB_TEST_SSH_PASSWORD");
      // Assume marks the test as skipped rather than failed when the password variable is missing.
      Assume.assumeNotNull(password);
      ITargetManager targets = TargetManagerPlugin.getTheTargetManager();
      targets.init();
      // named by its address, as the log browser names the targets it creates; "localhost" would
      // be taken for this machine
      String host = InetAddress.getByName(
            System.getenv().getOrDefault("VMWB_TEST_SSH_HOST", "localhost")).getHostAddress();
      ITarget target = targets.createTarget(ITargetManager.TARGET_TYPE_LINUX, host, host);
      target.setUserId(System.getenv().getOrDefault("VMWB_TEST_SSH_USER", "vmwbtest"));
      target.setPassword(password, true);
      // nanoTime gives each run its own directory, so files left by another run cannot be listed.
      // The trailing slash lets dir + name form the paths asserted below.
      String dir = "/tmp/vmwb-lb-it-" + System.nanoTime() + "/";
      try {
         assertTrue(target.getTargetFile(dir, null).mkdirs(null));
         target.uploadFile(LogBrowserIT.copyResource("/logs/app.log", tmp.getRoot()), dir, null);
         target.uploadFile(LogBrowserIT.copyResource("/logs/app-1.log", tmp.getRoot()), dir, null);

         // The bundled app.logx serves as a template. It is read without a file and given a new
         // unique id, which names its cache directory. It also gets a source node for the remote
         // directory whose pattern matches app.log and app-<digits>.log.
         ConfigParser template;
         try (InputStream in = getClass().getResourceAsStream("/logs/app.logx")) {
            template = new ConfigParser(null, in);
         }
         template.updateUniqueID();
         template.addSrcLogFileNode(host, dir, "", new String[] { "app(-\\d+)?\\.log" });
         // The generated XML is saved and parsed again, so the config comes from a file like any
         // .logx that is opened.
         File logx = tmp.newFile("remote.logx");
         Files.write(logx.toPath(), template.getXmlFromDocument().getBytes("UTF-8"));
         ConfigParser cfg;
         try (InputStream in = new FileInputStream(logx)) {
            cfg = new ConfigParser(logx, in);
         }
         LogFormat format = cfg.getLogFormat();
         LogFileManager mgr = new LogFileManager(cfg);
         mgr.prepareStagingDir(true);
         List<RAFile> files = mgr.getFileList();
         assertEquals(2, files.size());
         // The listed files come back sorted, with the older numbered file first.
         assertEquals(dir + "app-1.log", files.get(0).getSrcFilePath());
         assertEquals(host, files.get(0).getSrcFileHost());

         LogItemFilteredList list = new LogItemFilteredList("remote", null);
         BaseLogWorker worker = new BaseLogWorker(new LogParser());
         worker.setFilterList(list);
         worker.setLogFormat(format);
         worker.setLogFileMgr(mgr);
         worker.marshalLogFiles(files, new NullProgressMonitor());
         format.loadNewRAFileList(files);
         worker.parseFilesIntoTable(new NullProgressMonitor());
         assertEquals(11, list.size());
         assertEquals("Pool size 4", list.get(10).getLogField(4, format));
         // The random-access files are closed before the staging directory is prepared again with
         // the same call used before staging.
         format.closeAllRandAccFiles();
         mgr.prepareStagingDir(true);
      } finally {
         // Cleanup runs over ssh on the generated directory only.
         target.executeCommand("rm -rf " + dir, null, null);
         targets.removeTarget(target);
      }
   }
}
