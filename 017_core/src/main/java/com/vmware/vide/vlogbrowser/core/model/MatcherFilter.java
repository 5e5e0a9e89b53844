/*
 * Adapts a MultiMatcher to the filtered-list filter interface: an entry is accepted when the
 * matcher reports a match in some field, whatever its index.
 */
package com.vmware.vide.vlogbrowser.core.model;

import com.vmware.vide.vlogbrowser.core.model.util.IFilter;
import com.vmware.vide.vlogbrowser.core.parser.MultiMatcher;

/**
 * Keeps the entries a filter matches.
 */
public class MatcherFilter implements IFilter<LogItem> {
   private final MultiMatcher matcher;

   public MatcherFilter(MultiMatcher matcher) {
      this.matcher = matcher;
   }

   @Override
   public boolean accept(LogItem item, int index) {
      return matcher.matchesSomeField(item);
   }
}
