package com.vmware.vide.vlogbrowser.core.parser;

import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts.BooleanConnector;
import com.vmware.vide.vlogbrowser.core.model.LogItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches entries against the terms of a filter, row by row: the terms of a row are joined left
 * to right by their connectors, and each row is joined to the result of the rows before it by the
 * connector of its first term. No terms match every entry.
 */
public class MultiMatcher {

   private static class Term {
      BooleanConnector connector;
      boolean negate;
      LogItemMatcher matcher;
   }

   private final List<List<Term>> rows = new ArrayList<List<Term>>();

   MultiMatcher() {
   }

   /**
    * Adds a term; a term in column 0 starts a new row.
    */
   void addTerm(int column, BooleanConnector connector, boolean negate, LogItemMatcher matcher) {
      if (column == 0 || rows.isEmpty()) {
         rows.add(new ArrayList<Term>());
      }
      Term t = new Term();
      t.connector = connector;
      t.negate = negate;
      t.matcher = matcher;
      rows.get(rows.size() - 1).add(t);
   }

   private static boolean join(Boolean before, BooleanConnector connector, boolean value) {
      if (before == null) {
         return value;
      }
      return connector == BooleanConnector.AND ? before.booleanValue() && value
            : before.booleanValue() || value;
   }

   public boolean matchesSomeField(LogItem item) {
      Boolean result = null;
      for (List<Term> row : rows) {
         Boolean rowResult = null;
         for (Term t : row) {
            rowResult = join(rowResult, t.connector, t.matcher.matchesSomeField(item) != t.negate);
         }
         result = join(result, row.get(0).connector, rowResult.booleanValue());
      }
      return result == null || result.booleanValue();
   }
}
