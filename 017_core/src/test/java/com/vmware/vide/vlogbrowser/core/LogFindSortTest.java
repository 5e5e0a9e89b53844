/*
 * Tests keyword find-next, date search, index matching and column sorts against the shared parsed
 * test log. One LogFixture is built before all tests and disposed after them, so both tests read
 * the same list and must not change it. For that reason the sort test sorts a copy of the list,
 * never the fixture's own list.
 */
package com.vmware.vide.vlogbrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.parser.DateMatcher;
import com.vmware.vide.vlogbrowser.core.parser.IndexMatcher;
import com.vmware.vide.vlogbrowser.core.parser.LogItemMatcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogFindSortTest {
   private static LogFixture log;

   @BeforeClass
   public static void load() throws Exception {
      log = new LogFixture();
   }

   @AfterClass
   public static void dispose() throws Exception {
      log.dispose();
   }

   /** The next matching row after 'from', wrapping around, as the find-next action searches. */
   private static int findNext(String keyword, int from) {
      LogItemMatcher matcher = new LogItemMatcher(keyword, log.format);
      for (int n = 1; n <= log.list.size(); n++) {
         // Offsets run from 1 to size, so the start row itself is checked last. With 11 rows and
         // from = 9, the scan order is 10, 0, 1, … 9, which is why a search from row 9 reaches the
         // db01 match at row 7 before the one at row 8. An empty list skips the loop and gives -1,
         // so the modulo by zero is never reached.
         int i = (from + n) % log.list.size();
         if (matcher.matchesSomeField(log.list.get(i))) {
            return i;
         }
      }
      return -1;
   }

   @Test
   public void findsByKeywordDateAndIndex() throws Exception {
      assertEquals(8, findNext("db01", 7));
      assertEquals(7, findNext("db01", 9));
      assertEquals(-1, findNext("no such text", 0));
      DateMatcher dates = new DateMatcher(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-02 12:00"));
      for (int i = 0; i < log.list.size(); i++) {
         dates.submitMatchCandidate(log.list.get(i), i);
      }
      assertEquals(5, dates.getClosestMatchIndex());
      // Index values start at 1 (row 0 has Index 1), so IndexMatcher(5) is expected to match row
      // 4.
      assertTrue(new IndexMatcher(5).matches(log.list.get(4)));
   }

   @Test
   public void sortsByAColumn() throws Exception {
      List<LogItem> items = new ArrayList<LogItem>(log.list);
      // Sorts by Level (column 2), then by Index (column 0) within a level. The one DEBUG entry
      // comes first, then the ERROR entries in index order, starting with entry 5.
      items.sort(byColumn(2).thenComparing(byColumn(0)));
      assertEquals("DEBUG", items.get(0).getLogField(2, log.format));
      assertEquals("ERROR", items.get(1).getLogField(2, log.format));
      assertEquals(5L, items.get(1).getLogIndexNum());
      // Time (column 1) descending: entry 11 is first and entry 1 is at position 10, the last of
      // the 11 rows.
      items.sort(byColumn(1).reversed());
      assertEquals(11L, items.get(0).getLogIndexNum());
      assertEquals(1L, items.get(10).getLogIndexNum());
   }

   /**
    * The checked exception from getLogFieldComparable is rethrown unchecked, so a field that
    * cannot be compared aborts the sort instead of being treated as equal.
    */
   private static Comparator<LogItem> byColumn(final int column) {
      return (a, b) -> {
         try {
            return a.getLogFieldComparable(column, log.format)
                  .compareTo(b.getLogFieldComparable(column, log.format));
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      };
   }
}
