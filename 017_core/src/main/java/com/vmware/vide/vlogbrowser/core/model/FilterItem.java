package com.vmware.vide.vlogbrowser.core.model;

import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts.BooleanConnector;

/**
 * One term of a filter: a keyword (or regex), optionally negated, and the connector that joins it
 * to the term before it.
 */
public class FilterItem {
   private BooleanConnector boolConnector = BooleanConnector.SKIP;
   private boolean negateFlag;
   private boolean regexFlag;
   private String keyword = "";

   public FilterItem() {
   }

   public BooleanConnector getBoolConnector() {
      return boolConnector;
   }

   public void setBoolConnector(BooleanConnector boolConnector) {
      this.boolConnector = boolConnector == null ? BooleanConnector.SKIP : boolConnector;
   }

   /**
    * Takes the text written by getBoolConnector().toString(); anything else, in any case, is SKIP.
    */
   public void setBoolConnector(String boolConnector) {
      BooleanConnector conn = BooleanConnector.SKIP;
      for (BooleanConnector c : BooleanConnector.values()) {
         if (c.toString().equalsIgnoreCase(String.valueOf(boolConnector).trim())) {
            conn = c;
         }
      }
      this.boolConnector = conn;
   }

   public boolean isNegateFlagSet() {
      return negateFlag;
   }

   public void setNegateFlag(boolean negateFlag) {
      this.negateFlag = negateFlag;
   }

   public boolean isRegexFlagSet() {
      return regexFlag;
   }

   public void setRegexFlag(boolean regexFlag) {
      this.regexFlag = regexFlag;
   }

   public String getKeyword() {
      return keyword;
   }

   public void setKeyword(String keyword) {
      this.keyword = keyword == null ? "" : keyword;
   }
}
