/*
 * Holds one name and its value as parsed from text; both are set once and never changed.
 */
package com.vmware.vide.project.utils;

/**
 * One name=value pair parsed from text.
 */
public class NameValueData {
   private final String name;
   private final String value;

   public NameValueData(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }
}
