/*
 * Lists the export formats, each with a file pattern, a description and an option string, and
 * indexes them by option string so a format can be looked up from a user-supplied option.
 */
package com.vmware.vide.vlogbrowser.core.export;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Supported log export formats.
 */
public enum EnumLogExport {
   XML("*.xml", "xml file", "xml"),
   TXT("*.txt", "text file", "txt"),
   JSON("*.json", "json file", "json"),
   CSV("*.csv", "csv file", "csv");

   private String extension;
   private String     description;
   private String     option;
   
   EnumLogExport(String extension, String description, String option) {
      this.extension = extension;
      this.description = description;
      this.option = option;
   }
   
   public String getExtension() {
      return extension;
   }
   
   public String getDescription() {
      return description;
   }

   public String getOption() {
      return option;
   }
   
   public static final Map<String, EnumLogExport> OPTION_MAP = new HashMap<>();
   public static final Set<String>     ALLOWABLE_OPTIONS = new HashSet<>();
   
   static {
      // Runs after the constants and both collections exist, because static initializers run in
      // source order. It fills both collections by option, so "csv" maps to CSV.
      for (int i = 0; i < values().length; i++) {
         OPTION_MAP.put(values()[i].option, values()[i]);
         
         ALLOWABLE_OPTIONS.add(values()[i].option);
      }
   }
   
   /**
    * The match is exact and case-sensitive, so an unknown or differently cased name such as "XML"
    * returns null.
    */
   public static EnumLogExport findByOptionName(String name) {
      return OPTION_MAP.get(name);
   }
}
