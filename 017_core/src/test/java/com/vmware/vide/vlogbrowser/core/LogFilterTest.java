/*
 * Tests filters over the shared fixture log of eleven entries: keyword and case rules, grouping of
 * surrounding lines, and round trips through a .logx document and through FilterResult XML. apply
 * builds a matcher from a LogFilter, sets it as the list's only filter, reads the size, then
 * removes it again, so every check starts from the unfiltered list. complexFilter is the common
 * example, and each round trip must reproduce its three matches.
 */
package com.vmware.vide.vlogbrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts.BooleanConnector;
import com.vmware.vide.vlogbrowser.core.model.FilterItem;
import com.vmware.vide.vlogbrowser.core.model.GroupMatcherFilter;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.MatcherFilter;
import com.vmware.vide.vlogbrowser.core.model.util.IFilter;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.MultiMatcherFactory;
import com.vmware.vide.vlogbrowser.core.utils.WsUtils;
import com.vmware.vide.vlogbrowser.core.ws.model.FilterResult;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogFilterTest {
   private static LogFixture log;

   @BeforeClass
   public static void load() throws Exception {
      log = new LogFixture();
   }

   @AfterClass
   public static void dispose() throws Exception {
      log.dispose();
   }

   private static FilterItem item(BooleanConnector conn, boolean not, boolean regex, String kw) {
      FilterItem fi = new FilterItem();
      fi.setBoolConnector(conn);
      fi.setNegateFlag(not);
      fi.setRegexFlag(regex);
      fi.setKeyword(kw);
      return fi;
   }

   /** (Level matches ERROR|WARN AND NOT net) OR (Pool size) */
   private static LogFilter complexFilter() {
      LogFilter f = new LogFilter("problems", 0, 2);
      // The first term keeps its SKIP connector, because MultiMatcherFactory drops SKIP only after
      // the first term, and the first term's connector is ignored since there is no earlier result
      // to join it to.
      f.setFilterItem(0, 0, item(BooleanConnector.SKIP, false, true, "^(ERROR|WARN)$"));
      // A negated AND term: entries whose level matches but that contain net are dropped.
      f.setFilterItem(0, 1, item(BooleanConnector.AND, true, false, "net"));
      // Row 1 starts with OR, so it is joined to the result of row 0: an entry matches when row 0
      // matches or when it contains "Pool size".
      f.setFilterItem(1, 0, item(BooleanConnector.OR, false, false, "Pool size"));
      return f;
   }

   private static int apply(LogFilter filter) throws Exception {
      IFilter<LogItem> f = new MatcherFilter(MultiMatcherFactory.getMultiMatcher(filter, log.format));
      log.list.setFilters(Collections.singletonList(f));
      log.list.refresh(null);
      int size = log.list.size();
      // Removing the filter and refreshing again restores the full list for the next check.
      log.list.removeFilter(f);
      log.list.refresh(null);
      return size;
   }

   @Test
   public void conditionsNarrowTheList() throws Exception {
      LogFilter quick = new LogFilter("", 0, 2);
      // Matching ignores case by default, so "DB01" finds the three db01 entries; with case
      // sensitivity on, it finds none.
      quick.setFirstKeyword("DB01");
      assertEquals(3, apply(quick));
      quick.setCaseSensitive(true);
      assertEquals(0, apply(quick));
      quick.setFirstKeyword("SQLException");
      assertEquals(1, apply(quick));
      assertEquals(3, apply(complexFilter()));
      // After apply, the list is back to all eleven entries.
      assertEquals(11, log.list.size());
   }

   @Test
   public void surroundingLinesKeepNeighboursInGroups() throws Exception {
      LogFilter f = new LogFilter("", 0, 2);
      f.setFirstKeyword("starting");
      // Each match keeps one neighbouring line on either side, so two matches give two groups of
      // five entries in all.
      IFilter<LogItem> group = new GroupMatcherFilter(
            MultiMatcherFactory.getMultiMatcher(f, log.format), 1, log.list.getUnfiltered());
      log.list.setFilters(Collections.singletonList(group));
      log.list.refresh(null);
      // entries 1-2 around the first start, 6-8 around the second
      assertEquals(5, log.list.size());
      assertEquals(6, log.list.get(2).getLogIndexNum());
      // Neighbours of the same match share a group id, and the next match starts a new group.
      assertEquals(log.list.get(0).getGroupId(), log.list.get(1).getGroupId());
      assertNotEquals(log.list.get(1).getGroupId(), log.list.get(2).getGroupId());
      log.list.removeFilter(group);
      log.list.refresh(null);
      assertEquals(11, log.list.size());
   }

   @Test
   public void filtersSaveIntoAndLoadFromTheLogx() throws Exception {
      LogFilter f = complexFilter();
      f.setNumSurroundingLines(2);
      // The filter is added to the shared fixture's document, so later reads of that document
      // include this node as well.
      log.cfgParser.addLogFilterNode(f);
      String xml = log.cfgParser.getXmlFromDocument();
      // getLogFilters parses the serialized document again and returns the filters keyed by name.
      Map<String, LogFilter> loaded = ConfigParser.getLogFilters(new ByteArrayInputStream(xml.getBytes("UTF-8")));
      LogFilter back = loaded.get("problems");
      assertEquals(2, back.getNumSurroundingLines());
      assertEquals(BooleanConnector.AND, back.getFilterItem(0, 1).getBoolConnector());
      assertTrue(back.getFilterItem(0, 1).isNegateFlagSet());
      assertTrue(back.getFilterItem(0, 0).isRegexFlagSet());
      assertEquals("Pool size", back.getFilterItem(1, 0).getKeyword());
      assertEquals(3, apply(back));
   }

   @Test
   public void filtersLoadWhenACommentPrecedesTheRoot() throws Exception {
      LogFilter f = complexFilter();
      f.setName("commented");
      log.cfgParser.addLogFilterNode(f);
      // Putting a comment before root checks that filters are still found when the root is not the
      // first child of the document.
      String xml = log.cfgParser.getXmlFromDocument().replace("<root>", "<!-- saved filters --><root>");
      Map<String, LogFilter> loaded = ConfigParser.getLogFilters(new ByteArrayInputStream(xml.getBytes("UTF-8")));
      assertEquals(3, apply(loaded.get("commented")));
   }

   @Test
   public void filtersTravelAsFilterResultXml() throws Exception {
      StringWriter xml = new StringWriter();
      // After being marshalled to FilterResult XML and read back with createLogFilters, the filter
      // must still match the same three entries.
      JAXBContext.newInstance(FilterResult.class).createMarshaller()
            .marshal(WsUtils.createFilterResult(null, complexFilter()), xml);
      List<LogFilter> back = WsUtils.createLogFilters(
            new ByteArrayInputStream(xml.toString().getBytes("UTF-8")));
      assertEquals("problems", back.get(0).getName());
      assertEquals(3, apply(back.get(0)));
   }

   @Test
   public void filterWithoutConditionsGivesTheCodesMessage() throws Exception {
      try {
         // Returning from catch once the message is checked means the final AssertionError fires
         // only when no exception was thrown.
         WsUtils.createLogFilters(new ByteArrayInputStream("<Filter><Name>empty</Name></Filter>".getBytes()));
      } catch (Exception e) {
         assertEquals("There are no child 'Condition' elements for filter 'empty'", e.getMessage());
         return;
      }
      throw new AssertionError("no error for a filter without conditions");
   }
}
