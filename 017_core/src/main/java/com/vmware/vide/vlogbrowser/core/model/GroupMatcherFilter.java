package com.vmware.vide.vlogbrowser.core.model;

import com.vmware.vide.vlogbrowser.core.model.util.IFilter;
import com.vmware.vide.vlogbrowser.core.parser.MultiMatcher;

import java.util.BitSet;
import java.util.List;

/**
 * Keeps the entries a filter matches and up to surroundingLines entries on each side of them.
 * Each run of kept entries gets the next group id, so neighbouring groups can be told apart.
 */
public class GroupMatcherFilter implements IFilter<LogItem> {
   private final MultiMatcher matcher;
   private final int surroundingLines;
   private final List<LogItem> unfiltered;
   private final BitSet checked = new BitSet();
   private final BitSet matched = new BitSet();
   private int lastAccepted = -2;
   private int groupId = -1;

   public GroupMatcherFilter(MultiMatcher matcher, int surroundingLines, List<LogItem> unfiltered) {
      this.matcher = matcher;
      this.surroundingLines = surroundingLines;
      this.unfiltered = unfiltered;
   }

   private boolean matches(int index) {
      if (!checked.get(index)) {
         checked.set(index);
         matched.set(index, matcher.matchesSomeField(unfiltered.get(index)));
      }
      return matched.get(index);
   }

   @Override
   public boolean accept(LogItem item, int index) {
      int from = Math.max(0, index - surroundingLines);
      int to = Math.min(unfiltered.size() - 1, index + surroundingLines);
      for (int i = from; i <= to; i++) {
         if (matches(i)) {
            if (index != lastAccepted + 1) {
               groupId++;
            }
            lastAccepted = index;
            item.setGroupId(groupId);
            return true;
         }
      }
      return false;
   }
}
