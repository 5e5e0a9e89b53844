package com.vmware.vide.vlogbrowser.core.chart;

import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.util.IFilteredList;

/**
 * Source of log items for chart time line series
 */
public interface ILogFile {
   /**
    * @return the name of LogFile object
    */
   String getName();

   /**
    * @return readable and filterable List of LogItems
    */
   IFilteredList<LogItem> getFilterList();
}
