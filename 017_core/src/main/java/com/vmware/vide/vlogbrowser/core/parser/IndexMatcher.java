package com.vmware.vide.vlogbrowser.core.parser;

import com.vmware.vide.vlogbrowser.core.model.LogItem;

/**
 * Matches the entry with a given log index.
 */
public class IndexMatcher {
   private final long logIndexNum;

   public IndexMatcher(long logIndexNum) {
      this.logIndexNum = logIndexNum;
   }

   public boolean matches(LogItem item) {
      return item.getLogIndexNum() == logIndexNum;
   }
}
