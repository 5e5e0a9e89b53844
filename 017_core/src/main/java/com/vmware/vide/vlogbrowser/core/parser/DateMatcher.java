package com.vmware.vide.vlogbrowser.core.parser;

import com.vmware.vide.vlogbrowser.core.model.LogItem;

import java.util.Date;

/**
 * Finds, among the entries submitted, the one whose date is closest to a target date; the first
 * one wins a tie.
 */
public class DateMatcher {
   private final long target;
   private long bestDistance = Long.MAX_VALUE;
   private int bestIndex = -1;

   public DateMatcher(Date target) {
      this.target = target.getTime();
   }

   public void submitMatchCandidate(LogItem item, int index) {
      long distance = Math.abs(item.getLogDate().getTime() - target);
      if (distance < bestDistance) {
         bestDistance = distance;
         bestIndex = index;
      }
   }

   /**
    * The index of the closest entry, -1 when none was submitted.
    */
   public int getClosestMatchIndex() {
      return bestIndex;
   }
}
