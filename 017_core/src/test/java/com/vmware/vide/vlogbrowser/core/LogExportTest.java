/*
 * Exports the shared fixture log to XML, text, CSV and JSON and checks entry counts and exact
 * lines, first on the whole list and then under a filter. One LogFixture is loaded for the class
 * and disposed after all tests. export writes each format to a temporary file through the factory
 * exporter's start, export and end calls, then reads the file back as UTF-8. The filter added in
 * the test is removed in finally, so the shared list returns to its eleven entries.
 */
package com.vmware.vide.vlogbrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vide.vlogbrowser.core.export.EnumLogExport;
import com.vmware.vide.vlogbrowser.core.export.ILogExport;
import com.vmware.vide.vlogbrowser.core.export.LogExportFactory;
import com.vmware.vide.vlogbrowser.core.export.LogItemAdaptor;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.MatcherFilter;
import com.vmware.vide.vlogbrowser.core.model.util.IFilter;
import com.vmware.vide.vlogbrowser.core.parser.MultiMatcherFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogExportTest {
   private static LogFixture log;

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @BeforeClass
   public static void load() throws Exception {
      log = new LogFixture();
   }

   @AfterClass
   public static void dispose() throws Exception {
      log.dispose();
   }

   /**
    * The extraLines flag controls whether continuation lines, such as stack trace lines, appear in
    * the output.
    */
   private String export(EnumLogExport type, List<LogItem> items, boolean extraLines) throws Exception {
      File file = tmp.newFile("log." + type.getOption());
      try (FileOutputStream out = new FileOutputStream(file)) {
         ILogExport exporter = LogExportFactory.getInstance().createService(type);
         exporter.start(out, null, extraLines);
         exporter.export(new LogItemAdaptor(items, log.format));
         exporter.end();
      }
      return new String(Files.readAllBytes(file.toPath()), "UTF-8");
   }

   private static int count(String text, String part) {
      // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
      // every occurrence, even one at the very end; quote makes part a literal.
      return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
   }

   @Test
   public void exportsFilteredAndWholeList() throws Exception {
      String xml = export(EnumLogExport.XML, log.list, true);
      assertEquals(11, count(xml, "<logItem>"));
      assertTrue(xml.contains("<ExtraLines>java.sql.SQLException: timeout\n    at db.Pool.run(Pool.java:42)</ExtraLines>"));

      // A two-column filter with only its first keyword set, which selects the three entries that
      // mention db01.
      LogFilter f = new LogFilter("", 0, 2);
      f.setFirstKeyword("db01");
      IFilter<LogItem> filter = new MatcherFilter(MultiMatcherFactory.getMultiMatcher(f, log.format));
      log.list.setFilters(Collections.singletonList(filter));
      log.list.refresh(null);
      try {
         String txt = export(EnumLogExport.TXT, log.list, false);
         assertTrue(txt, txt.startsWith("Index | Time | Level | Source | Message\n"
               + "8 | 2024-03-03 07:05:10.500 | DEBUG | net | Handshake done with db01\n"));
         // Four lines: the header plus the three matching entries.
         assertEquals(4, txt.split("\n").length);
         String csv = export(EnumLogExport.CSV, log.list, false);
         // CSV quotes every field and doubles any inner quotes, as in ""db01"".
         assertTrue(csv, csv.contains("\"9\",\"2024-03-03 12:00:00.000\",\"WARN\",\"net\",\"Retrying connection to \"\"db01\"\"\"\n"));
         String json = export(EnumLogExport.JSON, log.list, true);
         assertEquals(3, count(json, "\"Message\""));
         assertTrue(json, json.contains("\"Connection refused by db01\""));
         assertEquals(3, new ObjectMapper().readTree(json).get("logItems").size());
      } finally {
         log.list.removeFilter(filter);
         log.list.refresh(null);
      }
   }
}
