/*
 * Turns a core LogFilter into a JAXB-bound Filter element that holds a name and a list of
 * condition rows. setFilter walks the filter grid row by row, then column by column, and copies
 * each FilterItem's connector, negate and regex flags and keyword into a condition. Each non-empty
 * row becomes one row result with one condition per column, and the previous condition list is
 * replaced.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts;
import com.vmware.vide.vlogbrowser.core.model.FilterItem;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Filter")
public class FilterResult {


   @XmlElement(name = "Name")
   public String getFilterName() {
      return name;
   }

   public void setFilterName(String filterName) {
      this.name = filterName;
   }

   private String name;

   @XmlElement
   public List<FilterConditionRowResult> getConditions() {
      return conditions;
   }

   /**
    * The given list reference is kept as it is, so later changes the caller makes to it appear in
    * the marshalled output.
    */
   public void setConditions(List<FilterConditionRowResult> _conditions) {
      this.conditions = _conditions;
   }

   private List<FilterConditionRowResult> conditions;

   /**
    * Rebuilds only the conditions and leaves the name untouched. For example, rows with 2, 0 and 1
    * columns give two row results holding 2 and 1 conditions.
    */
   public void setFilter(LogFilter result) {
      int nRows = result.getFilterRowCount();
      this.conditions = new ArrayList<FilterConditionRowResult>();

      for (int rowIndex = 0; rowIndex < nRows; rowIndex++) {
         int nCols = result.getFilterColumnCount(rowIndex);
         // A row with no columns is skipped, so no empty row result is added.
         if (nCols < 1) {
            continue;
         }

         FilterConditionRowResult conRowRes = new FilterConditionRowResult();
         for (int colIndex = 0; colIndex < nCols; colIndex++) {
            //create a FilterConditionResult
            FilterConditionResult conResult =
                  new FilterConditionResult();
            // If reading an item fails, the stack trace is printed and the partly filled condition
            // is still added below, so each kept row gets one condition per column.
            try {
               FilterItem item = result.getFilterItem(rowIndex, colIndex);

               LogBrowserConsts.BooleanConnector op;
               op = item.getBoolConnector();
               // Only AND and OR are mapped, and any other connector leaves the operator unset.
               switch (op) {
                  case AND:
                     conResult.setOperator("AND");
                     break;
                  case OR:
                     conResult.setOperator("OR");
                     break;
                  default:
                     break;
               }

               // Flags are set only when true, so an unset flag stays null.
               if (item.isNegateFlagSet()) {
                  conResult.setIsNot(true);
               }
               if (item.isRegexFlagSet()) {
                  conResult.setIsRegEx(true);
               }
               conResult.setPattern(item.getKeyword());
            } catch (Exception e1) {
               e1.printStackTrace();
            }
            conRowRes.addCondition(conResult);
         }

         // Row results are appended in the filter's row order.
         this.conditions.add(conRowRes);
      }

   }
}
