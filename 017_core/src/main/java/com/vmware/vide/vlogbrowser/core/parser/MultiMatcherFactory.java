package com.vmware.vide.vlogbrowser.core.parser;

import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts.BooleanConnector;
import com.vmware.vide.vlogbrowser.core.model.FilterItem;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;

/**
 * Builds the matcher of a filter. Terms whose connector is SKIP are left out, and so are rows
 * whose first term has SKIP, except the first term of the filter.
 */
public class MultiMatcherFactory {

   public static MultiMatcher getMultiMatcher(LogFilter filter, LogFormat logFormat)
         throws Exception {
      MultiMatcher matcher = new MultiMatcher();
      for (int row = 0; row < filter.getNumRows(); row++) {
         boolean first = (row == 0);
         if (!first && filter.getNumColumns(row) > 0
               && filter.getFilterItem(row, 0).getBoolConnector() == BooleanConnector.SKIP) {
            continue;
         }
         for (int col = 0; col < filter.getNumColumns(row); col++) {
            FilterItem item = filter.getFilterItem(row, col);
            if (col > 0 && item.getBoolConnector() == BooleanConnector.SKIP) {
               continue;
            }
            matcher.addTerm(col, item.getBoolConnector(), item.isNegateFlagSet(),
                  new LogItemMatcher(item.getKeyword(), item.isRegexFlagSet(),
                        filter.isCaseSensitive(), logFormat));
         }
      }
      return matcher;
   }

   private MultiMatcherFactory() {
   }
}
