/*
 * Holds one row of filter conditions for JAXB. The annotation on getRow makes each list entry
 * marshal as its own Condition element, and addCondition appends entries in call order.
 */
package com.vmware.vide.vlogbrowser.core.ws.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * One row of filter conditions; marshals as Condition elements.
 */
public class FilterConditionRowResult {
   /**
    * The list starts empty rather than null, so addCondition works on a new instance.
    */
   private List<FilterConditionResult> row = new ArrayList<FilterConditionResult>();

   public FilterConditionRowResult() {
   }

   @XmlElement(name = "Condition")
   public List<FilterConditionResult> getRow() {
      return row;
   }

   public void setRow(List<FilterConditionResult> row) {
      this.row = row;
   }

   public void addCondition(FilterConditionResult condition) {
      row.add(condition);
   }
}
