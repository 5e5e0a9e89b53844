package com.vmware.vide.vlogbrowser.core.model.util;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A list that shows the elements its filters accept. Elements added later are filtered as they
 * come; filters set or removed take effect on refresh.
 */
public interface IFilteredList<E> extends List<E> {

   void setFilters(List<IFilter<E>> filters);

   void removeFilter(IFilter<E> filter);

   /**
    * Applies the current filters to all elements.
    */
   void refresh(IProgressMonitor monitor);

   /**
    * All elements, filtered or not.
    */
   List<E> getUnfiltered();
}
