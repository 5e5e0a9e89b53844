/*
 * Checks that a .logx set loads end to end and that a malformed .logx raises LogFormatException.
 * The first test builds its own LogFixture and disposes it in finally, even when an assertion
 * fails. Between those steps it checks column names, entry count, field values, multi-line extras,
 * CRLF input, the date delta and the manifest. The second test feeds small XML strings to
 * ConfigParser and expects either the failing line, a message, or a message on the exception's
 * cause.
 */
package com.vmware.vide.vlogbrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.LogFormatException;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class LogParseTest {

   @Test
   public void logxLoadsItsFilesIntoEntries() throws Exception {
      LogFixture log = new LogFixture();
      try {
         LogFormat fmt = log.format;
         assertEquals(Arrays.asList("Index", "Time", "Level", "Source", "Message"),
               Arrays.asList(fmt.getColumnNames()));
         // the older file (higher number) comes first; the stack trace joins its entry
         assertEquals(11, log.list.size());
         LogItem first = log.list.get(0);
         assertEquals(Long.valueOf(1), first.getLogField(0, fmt));
         assertEquals("2024-03-01 08:00:00.000", first.getLogField(1, fmt).toString());
         assertEquals("INFO", first.getLogField(2, fmt));
         assertEquals("boot", first.getLogField(3, fmt));
         assertEquals("Service starting", first.getLogField(4, fmt));
         LogItem failed = log.list.get(4);
         assertEquals("Query failed", failed.getLogField(4, fmt));
         assertEquals("java.sql.SQLException: timeout\n    at db.Pool.run(Pool.java:42)",
               failed.getLogExtra(fmt));
         // An entry without continuation lines has an empty extra, not null.
         assertEquals("", log.list.get(5).getLogExtra(fmt));
         // the newer file has CRLF line ends
         assertEquals("Pool size 4", log.list.get(10).getLogField(4, fmt));
         assertEquals("2024-03-04 06:45:00.100 INFO  [db] Pool size 4",
               log.list.get(10).toBriefString(fmt));
         // a time delta shows in the dates but leaves the entry dates as logged
         long raw = first.getLogDate().getTime();
         // 3600000 ms is one hour, so the shown time moves from 08:00 to 09:00 while the raw
         // millis stay the same.
         fmt.setDateDelta(3600000L);
         assertEquals("2024-03-01 09:00:00.000", first.getLogField(1, fmt).toString());
         assertEquals(raw, first.getLogDate().getTime());
         // the staged copies are in the manifest, for the next load
         assertEquals(2, log.fileMgr.loadFilesFromManifest().size());
      } finally {
         log.dispose();
      }
   }

   /**
    * Reads the XML from a stream only, with no file. Returns the LogFormatException thrown while
    * building the format, and fails the test if none is thrown. The return after fail is only
    * there for the compiler, since fail throws.
    */
   private static LogFormatException parse(String xml) throws Exception {
      try {
         new ConfigParser(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getLogFormat();
      } catch (LogFormatException e) {
         return e;
      }
      fail("no LogFormatException");
      return null;
   }

   @Test
   public void malformedLogxGivesLogFormatExceptionWithThePlace() throws Exception {
      // The stray closing tag on the third line breaks the XML, and the exception reports that
      // line.
      LogFormatException e = parse("<root>\n<LogFormat><Name>x</Name>\n</Fields></LogFormat></root>");
      assertEquals(3, e.getLine());
      e = parse("<root><LogFormat><Name>x</Name><SystemType system=\"\"/></LogFormat></root>");
      assertTrue(e.getMessage(), e.getMessage().contains("at least one Field defined in x"));
      // Column c assigns a field g that is never defined. This error arrives wrapped, so the text
      // is checked on the cause.
      e = parse("<root><LogFormat><Name>x</Name><Fields><Field><Name>f</Name></Field></Fields>"
            + "<Columns><Column><Name>c</Name><AssignFields><FieldName>g</FieldName></AssignFields>"
            + "</Column></Columns><SystemType system=\"\"/></LogFormat></root>");
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("unknown Field g"));
   }
}
