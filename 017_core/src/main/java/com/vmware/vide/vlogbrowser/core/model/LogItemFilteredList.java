/*
 * Holds every entry of a log in arrival order and, once filters are applied, a second list of the
 * entries they all accept; get and size read whichever list is current. add appends to the full
 * list and tests the new entry against the filters when a filtered view exists, so the view keeps
 * growing while parsing continues. setFilters and removeFilter only change the filter list;
 * refresh must run to rebuild the view, and with no filters it drops the view so the full list
 * shows again.
 */
package com.vmware.vide.vlogbrowser.core.model;

import com.vmware.vide.vlogbrowser.core.model.util.IFilter;
import com.vmware.vide.vlogbrowser.core.model.util.IFilteredList;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The entries of one log, kept in memory in log order, with the view its filters leave. Safe to
 * read while the parser adds entries.
 */
public class LogItemFilteredList extends AbstractList<LogItem> implements IFilteredList<LogItem> {
   private final String resourceName;
   private final LogItemSerializator serializator;
   private final List<LogItem> all = new ArrayList<LogItem>();
   private final List<IFilter<LogItem>> filters = new ArrayList<IFilter<LogItem>>();
   // null while no filter is applied
   private List<LogItem> filtered;

   public LogItemFilteredList(String resourceName, LogItemSerializator serializator) {
      this.resourceName = resourceName;
      this.serializator = serializator;
   }

   public String getResourceName() {
      return resourceName;
   }

   public LogItemSerializator getSerializator() {
      return serializator;
   }

   @Override
   public synchronized LogItem get(int index) {
      return filtered == null ? all.get(index) : filtered.get(index);
   }

   @Override
   public synchronized int size() {
      return filtered == null ? all.size() : filtered.size();
   }

   @Override
   public synchronized boolean add(LogItem item) {
      all.add(item);
      // The filter gets the entry's position in the full list (the fifth entry added gets 4), the
      // same index refresh passes.
      if (filtered != null && accepts(item, all.size() - 1)) {
         filtered.add(item);
      }
      return true;
   }

   @Override
   public synchronized void clear() {
      all.clear();
      if (filtered != null) {
         filtered.clear();
      }
   }

   /**
    * Overridden only to take the lock; AbstractList.indexOf walks get, so it searches the current
    * view.
    */
   @Override
   public synchronized int indexOf(Object o) {
      return super.indexOf(o);
   }

   private boolean accepts(LogItem item, int index) {
      // Every filter must accept, and the loop stops at the first rejection, so later filters are
      // not called for that entry.
      for (IFilter<LogItem> f : filters) {
         if (!f.accept(item, index)) {
            return false;
         }
      }
      return true;
   }

   @Override
   public synchronized void setFilters(List<IFilter<LogItem>> newFilters) {
      // Takes effect for add at once when a view exists, but entries already filtered stay as they
      // are until refresh.
      filters.clear();
      filters.addAll(newFilters);
   }

   @Override
   public synchronized void removeFilter(IFilter<LogItem> filter) {
      filters.remove(filter);
   }

   @Override
   public synchronized void refresh(IProgressMonitor monitor) {
      if (monitor == null) {
         monitor = new NullProgressMonitor();
      }
      monitor.beginTask("Filtering log entries", all.size());
      try {
         // Clearing group ids first means entries no filter sets, or all entries when there are no
         // filters, keep no stale group.
         for (LogItem item : all) {
            item.setGroupId(0);
         }
         if (filters.isEmpty()) {
            filtered = null;
            return;
         }
         List<LogItem> result = new ArrayList<LogItem>();
         for (int i = 0; i < all.size(); i++) {
            if (accepts(all.get(i), i)) {
               result.add(all.get(i));
            }
            monitor.worked(1);
         }
         filtered = result;
      } finally {
         monitor.done();
      }
   }

   @Override
   public List<LogItem> getUnfiltered() {
      // A read-only view of the full list, not a copy.
      return Collections.unmodifiableList(all);
   }
}
