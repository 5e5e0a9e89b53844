/*
 * Exercises three rules outside the dialogs. The table comparator orders entries of a parsed
 * three-line log by a column, with ties following the log index in the same direction.
 * FilterDialog.checkFilter reports the first unusable part of a filter, and HighlightUtil converts
 * colors to and from '#' hex text. The sort test builds the whole parse path itself, from a
 * written .logx through ConfigParser, LogFileManager and BaseLogWorker into a LogItemFilteredList,
 * and removes the cache folder it made.
 */
package com.vmware.vide.vlogbrowser.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts;
import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts.BooleanConnector;
import com.vmware.vide.vlogbrowser.core.fileops.BaseLogWorker;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileManager;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileUtils;
import com.vmware.vide.vlogbrowser.core.model.FilterItem;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.LogItemFilteredList;
import com.vmware.vide.vlogbrowser.core.model.LogItemSerializator;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.LogParser;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;
import com.vmware.vide.vlogbrowser.ui.dialogs.FilterDialog;
import com.vmware.vide.vlogbrowser.ui.dialogs.highlight.HighlightUtil;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogItemSortComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.junit.Test;

/**
 * The rules the log browser UI applies: sorting by a column, checking a filter before it is saved,
 * and the color form of highlight keywords in the .logx.
 */
public class LogBrowserRulesTest {

   @Test
   public void sortsByColumnThenByIndex() throws Exception {
      File dir = Files.createTempDirectory("lbsort").toFile();
      // Entry indexes count from one in file order: 1 is 10:00:03 beta, 2 is 10:00:01 alpha and 3
      // is 10:00:02 beta.
      Files.write(new File(dir, "s.log").toPath(), ("2024-03-01 10:00:03 beta\n"
            + "2024-03-01 10:00:01 alpha\n2024-03-01 10:00:02 beta\n").getBytes());
      File logx = new File(dir, "s.logx");
      Files.write(logx.toPath(), ("<root><LogFormat><Name>s</Name><Category>T</Category>"
            + "<SystemType system=\"\" version=\"\" location=\"\" file=\"s\\.log\"/><Fields>"
            + "<Field><Name>time</Name><RegexMatch>^(\\S+ \\S+)</RegexMatch><RegexCaptureGroup>1</RegexCaptureGroup></Field>"
            + "<Field><Name>msg</Name><LowerBound>20</LowerBound></Field></Fields><Columns>"
            + "<Column><Name>Index</Name><ColumnType>LOGINDEX</ColumnType><WidthWeight>5</WidthWeight></Column>"
            + "<Column><Name>Time</Name><ColumnType>DATE</ColumnType><DateFormat>yyyy-MM-dd HH:mm:ss</DateFormat>"
            + "<WidthWeight>20</WidthWeight><AssignFields><FieldName>time</FieldName></AssignFields></Column>"
            + "<Column><Name>Message</Name><WidthWeight>75</WidthWeight><AssignFields><FieldName>msg</FieldName>"
            + "</AssignFields></Column></Columns></LogFormat><logx_ID>rules-test-sort</logx_ID></root>").getBytes());
      ConfigParser cfg;
      try (InputStream in = new FileInputStream(logx)) {
         cfg = new ConfigParser(logx, in);
      }
      LogFormat format = cfg.getLogFormat();
      LogFileManager fileMgr = new LogFileManager(cfg);
      fileMgr.prepareStagingDir(true);
      RAFile file = new RAFile();
      file.setSrcFileHost(LogFileManager.LOCALHOSTURL);
      file.setSrcFilePath(new File(dir, "s.log").getPath());
      file.setSrcSeparator(File.separatorChar);
      List<RAFile> files = new ArrayList<RAFile>(List.of(file));
      LogItemFilteredList list = new LogItemFilteredList("s.logx", new LogItemSerializator(format.getDateFormat()));
      BaseLogWorker worker = new BaseLogWorker(new LogParser());
      worker.setFilterList(list);
      worker.setLogFormat(format);
      worker.setLogFileMgr(fileMgr);
      worker.marshalLogFiles(files, new NullProgressMonitor());
      format.loadNewRAFileList(files);
      worker.parseFilesIntoTable(new NullProgressMonitor());
      try {
         List<LogItem> items = new ArrayList<LogItem>(list.getUnfiltered());
         // By Message ascending, alpha comes first and the two beta entries keep index order, 1
         // before 3. Descending reverses the tie too, giving 3, 1, 2. By Time ascending, the order
         // 10:00:01, 10:00:02, 10:00:03 gives 2, 3, 1.
         items.sort(new LogItemSortComparator(2, SWT.UP, format));
         assertArrayEquals(new long[] { 2, 1, 3 }, indexes(items));
         items.sort(new LogItemSortComparator(2, SWT.DOWN, format));
         assertArrayEquals(new long[] { 3, 1, 2 }, indexes(items));
         items.sort(new LogItemSortComparator(1, SWT.UP, format));
         assertArrayEquals(new long[] { 2, 3, 1 }, indexes(items));
      } finally {
         // Runs even when an assertion fails: the open log files are closed before the cache
         // folder named by the parser's unique id is deleted.
         format.closeAllRandAccFiles();
         LogFileUtils.deleteDirTree(new File(LogBrowserConsts.CACHE_DIR, cfg.getUniqueID()));
      }
   }

   private static long[] indexes(List<LogItem> items) {
      // Collects the log index numbers in list order so a whole ordering can be compared with one
      // assertion.
      long[] result = new long[items.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = items.get(i).getLogIndexNum();
      }
      return result;
   }

   @Test
   public void checksFilterTermsInUse() throws Exception {
      // A filter with only a first keyword: the name check comes before any term check.
      LogFilter filter = new LogFilter("", 0, FilterDialog.NUM_CELLS_PER_ROW);
      filter.setFirstKeyword("ERROR");
      assertEquals("Please enter a name for the filter.", FilterDialog.checkFilter(filter));
      filter.setName("errors");
      // the second term of the row has a blank connector: it is not used, so its keyword may be empty
      assertNull(FilterDialog.checkFilter(filter));
      FilterItem warn = new FilterItem();
      warn.setBoolConnector(BooleanConnector.OR);
      filter.setFilterItem(1, 0, warn);
      // Positions count from one, so row index 1, term index 0 is reported as term 1 of row 2.
      assertEquals("Please enter a keyword for term 1 of row 2.", FilterDialog.checkFilter(filter));
      // The unclosed bracket fails only because the regex flag is set; the same keyword as plain
      // text passes below.
      warn.setKeyword("WARN[");
      warn.setRegexFlag(true);
      assertTrue(FilterDialog.checkFilter(filter).startsWith("The regular expression of term 1 of row 2 is not valid"));
      warn.setRegexFlag(false);
      assertNull(FilterDialog.checkFilter(filter));
   }

   @Test
   public void highlightColorsRoundTrip() {
      // Output is '#' plus two lowercase hex digits per channel: 10, 200, 255 give 0a, c8, ff.
      assertEquals("#0ac8ff", HighlightUtil.colorToString(new RGB(10, 200, 255)));
      // Parsing accepts mixed case: 1a, 2B, 3c are 26, 43, 60.
      assertEquals(new RGB(26, 43, 60), HighlightUtil.stringToColor("#1a2B3c"));
   }
}
