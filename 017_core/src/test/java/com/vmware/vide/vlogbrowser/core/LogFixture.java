/*
 * Builds the parsed test log that the find, sort and parse tests read, in the editor's load order.
 * It reads the .logx format, prepares the staging directory and describes both source files. It
 * then stages them, registers them with the format and parses them into the filtered list. The
 * public fields expose each stage's result. dispose closes the format's open files and deletes the
 * cache directory named by the config's unique id, so a fixture has to be disposed when it is no
 * longer read.
 */
package com.vmware.vide.vlogbrowser.core;

import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts;
import com.vmware.vide.vlogbrowser.core.fileops.BaseLogWorker;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileManager;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileUtils;
import com.vmware.vide.vlogbrowser.core.model.LogItemFilteredList;
import com.vmware.vide.vlogbrowser.core.model.LogItemSerializator;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.LogParser;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Loads the test log (src/test/resources/logs: app.logx over app-1.log and app.log) the way the
 * editor does: the files are staged by the log worker and parsed into a filtered list.
 */
public class LogFixture {
   public static final File DIR = new File("src/test/resources/logs").getAbsoluteFile();

   public final ConfigParser cfgParser;
   public final LogFormat format;
   public final LogFileManager fileMgr;
   public final LogItemFilteredList list;

   public LogFixture() throws Exception {
      File logx = new File(DIR, "app.logx");
      // The stream is closed as soon as the config is parsed; every later step uses only the
      // parsed config.
      try (InputStream in = new FileInputStream(logx)) {
         cfgParser = new ConfigParser(logx, in);
      }
      format = cfgParser.getLogFormat();
      fileMgr = new LogFileManager(cfgParser);
      fileMgr.prepareStagingDir(true);
      List<RAFile> files = new ArrayList<RAFile>();
      for (String name : new String[] { "app.log", "app-1.log" }) {
         RAFile f = new RAFile();
         f.setSrcFileHost(LogFileManager.LOCALHOSTURL);
         f.setSrcFilePath(new File(DIR, name).getPath());
         f.setSrcSeparator(File.separatorChar);
         // The system type tells whether rotated file numbers count down. That flag decides the
         // order given by the sort below, which the tests expect to put the older app-1.log ahead
         // of app.log.
         f.setSeqNumInvertedForSort(cfgParser.getSystemType().isFileNumDescending());
         files.add(f);
      }
      Collections.sort(files);
      list = new LogItemFilteredList("app.logx", new LogItemSerializator(format.getDateFormat()));
      BaseLogWorker worker = new BaseLogWorker(new LogParser());
      worker.setFilterList(list);
      worker.setLogFormat(format);
      worker.setLogFileMgr(fileMgr);
      // The order matters: files are marshalled into staging first, then handed to the format, and
      // only then parsed into the list.
      worker.marshalLogFiles(files, new NullProgressMonitor());
      format.loadNewRAFileList(files);
      worker.parseFilesIntoTable(new NullProgressMonitor());
   }

   public void dispose() throws Exception {
      format.closeAllRandAccFiles();
      // Removes the staged copies kept under the cache directory for this config's unique id.
      LogFileUtils.deleteDirTree(new File(LogBrowserConsts.CACHE_DIR, cfgParser.getUniqueID()));
   }
}
