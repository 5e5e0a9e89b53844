package com.vmware.vide.vlogbrowser.core.ws.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A named filter as XML: a Filter element with a Name and one conditions element per row.
 */
@XmlRootElement(name = "Filter")
public class FilterResult {
   private String name;
   private List<FilterConditionRowResult> conditions;

   public FilterResult() {
   }

   @XmlElement(name = "Name")
   public String getFilterName() {
      return name;
   }

   public void setFilterName(String filterName) {
      this.name = filterName;
   }

   @XmlElement
   public List<FilterConditionRowResult> getConditions() {
      return conditions;
   }

   public void setConditions(List<FilterConditionRowResult> conditions) {
      this.conditions = conditions;
   }
}
