package com.vmware.vide.vlogbrowser.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter: a grid of terms. Each row is a parenthesized group; the first term of a row holds the
 * connector that joins the row to the rows before it, and each other term the connector that
 * joins it to the terms before it in its row. Terms whose connector is SKIP are left out, except
 * the very first one. An unnamed filter is the quick filter on a single keyword.
 */
public class LogFilter {
   private String name;
   private final int numColumns;
   private final List<List<FilterItem>> rows = new ArrayList<List<FilterItem>>();
   private int numSurroundingLines;
   private boolean filterEnabled;
   private boolean caseSensitive;

   /**
    * @param name the filter name, "" for the quick keyword filter
    * @param numRows rows created up front
    * @param numColumns terms per row; rows are created with this many empty (SKIP) terms
    */
   public LogFilter(String name, int numRows, int numColumns) {
      this.name = name;
      this.numColumns = numColumns;
      for (int i = 0; i < numRows; i++) {
         rows.add(newRow());
      }
   }

   private List<FilterItem> newRow() {
      List<FilterItem> row = new ArrayList<FilterItem>();
      for (int i = 0; i < numColumns; i++) {
         row.add(new FilterItem());
      }
      return row;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public boolean isFilterEnabled() {
      return filterEnabled;
   }

   public void setFilterEnabled(boolean filterEnabled) {
      this.filterEnabled = filterEnabled;
   }

   public boolean isCaseSensitive() {
      return caseSensitive;
   }

   public void setCaseSensitive(boolean caseSensitive) {
      this.caseSensitive = caseSensitive;
   }

   /**
    * True for the unnamed quick filter, whose only term is the keyword typed by the user.
    */
   public boolean isJustAKeyword() {
      return name == null || name.isEmpty();
   }

   public String getFirstKeyword() throws Exception {
      return getFilterItem(0, 0).getKeyword();
   }

   public void setFirstKeyword(String keyword) throws Exception {
      FilterItem item = rows.isEmpty() ? null : getFilterItem(0, 0);
      if (item == null) {
         item = new FilterItem();
         setFilterItem(0, 0, item);
      }
      item.setKeyword(keyword);
   }

   public int getNumSurroundingLines() {
      return numSurroundingLines;
   }

   public void setNumSurroundingLines(int numSurroundingLines) {
      this.numSurroundingLines = numSurroundingLines;
   }

   public int getNumRows() {
      return rows.size();
   }

   public int getNumColumns(int row) {
      return rows.get(row).size();
   }

   public int getFilterRowCount() {
      return getNumRows();
   }

   public int getFilterColumnCount(int row) {
      return getNumColumns(row);
   }

   public FilterItem getFilterItem(int row, int col) throws Exception {
      if (row < 0 || row >= rows.size() || col < 0 || col >= rows.get(row).size()) {
         throw new IndexOutOfBoundsException("Filter '" + name + "' has no term at row " + row
               + ", column " + col);
      }
      return rows.get(row).get(col);
   }

   /**
    * Sets a term, growing the grid as needed.
    */
   public void setFilterItem(int row, int col, FilterItem item) {
      while (rows.size() <= row) {
         rows.add(newRow());
      }
      List<FilterItem> cells = rows.get(row);
      while (cells.size() <= col) {
         cells.add(new FilterItem());
      }
      cells.set(col, item);
   }
}
