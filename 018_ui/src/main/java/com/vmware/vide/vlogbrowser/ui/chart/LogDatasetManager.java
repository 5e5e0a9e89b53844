package com.vmware.vide.vlogbrowser.ui.chart;

import com.vmware.vide.vlogbrowser.core.chart.ILogFile;
import com.vmware.vide.vlogbrowser.core.model.LogDate;
import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.util.IFilteredList;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jfree.data.time.DateRange;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Builds the chart data of a log file: the number of entries in each time slot.
 */
public class LogDatasetManager {

   /** Slot sizes tried in turn until the log's time span needs at most MAX_SLOTS of them. */
   private static final long[] SLOT_MILLIS = { 1000L, 60000L, 3600000L, 86400000L };
   @SuppressWarnings("unchecked")
   private static final Class<? extends RegularTimePeriod>[] SLOT_CLASSES =
         new Class[] { Second.class, Minute.class, Hour.class, Day.class };
   private static final int MAX_SLOTS = 400;

   /**
    * The time of an entry as the table shows it: with the log's time adjustment.
    */
   private static long shownTime(LogDate date) {
      return date.getTime() + (date.getLogDateFormat() == null ? 0 : date.getLogDateFormat().getDateDelta());
   }

   /**
    * The first and last entry times (as shown) of all (unfiltered) entries; null when there is none.
    */
   public static DateRange getDateRange(ILogFile logFile) {
      IFilteredList<LogItem> list = logFile.getFilterList();
      if (list == null) {
         return null;
      }
      long min = Long.MAX_VALUE;
      long max = Long.MIN_VALUE;
      for (LogItem item : list.getUnfiltered()) {
         if (item.getLogDate() != null) {
            min = Math.min(min, shownTime(item.getLogDate()));
            max = Math.max(max, shownTime(item.getLogDate()));
         }
      }
      return min > max ? null : new DateRange(new Date(min), new Date(max));
   }

   /**
    * Series 0 counts all entries; while a filter hides some, series 1 counts those it shows.
    */
   public static TimeSeriesCollection createDataset(ILogFile logFile) {
      TimeSeriesCollection dataset = new TimeSeriesCollection();
      IFilteredList<LogItem> list = logFile.getFilterList();
      DateRange range = getDateRange(logFile);
      if (range == null) {
         return dataset;
      }
      Class<? extends RegularTimePeriod> slot = Month.class;
      long span = range.getUpperMillis() - range.getLowerMillis();
      for (int i = SLOT_MILLIS.length - 1; i >= 0; i--) {
         if (span / SLOT_MILLIS[i] <= MAX_SLOTS) {
            slot = SLOT_CLASSES[i];
         }
      }
      dataset.addSeries(count("All entries", list.getUnfiltered(), slot));
      if (list.size() != list.getUnfiltered().size()) {
         dataset.addSeries(count("Filtered entries", list, slot));
      }
      return dataset;
   }

   private static TimeSeries count(String name, List<LogItem> items,
         Class<? extends RegularTimePeriod> slot) {
      TimeSeries series = new TimeSeries(name);
      for (int i = 0; i < items.size(); i++) {
         LogDate date = items.get(i).getLogDate();
         if (date == null) {
            continue;
         }
         RegularTimePeriod period = RegularTimePeriod.createInstance(slot, new Date(shownTime(date)),
               TimeZone.getDefault(), Locale.getDefault());
         Number old = series.getValue(period);
         series.addOrUpdate(period, old == null ? 1 : old.intValue() + 1);
      }
      return series;
   }
}
