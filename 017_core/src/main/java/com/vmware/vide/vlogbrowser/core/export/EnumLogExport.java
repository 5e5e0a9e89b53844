/*
 * Lists the four export formats, each with a file-name pattern, a readable label and a short
 * option key, and builds static lookups from option key to format. findByOptionName resolves a key
 * such as "json" to its constant.
 */
package com.vmware.vide.vlogbrowser.core.export;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum EnumLogExport {

   XML("*.xml", "xml file", "xml"),
   TXT("*.txt", "text file", "txt"),
   JSON("*.json", "json file", "json"),
   CSV("*.csv", "csv file", "csv");

   private String extension;
   private String description;
   private String option;

   EnumLogExport(String extension, String description, String option) {
      this.extension = extension;
      this.description = description;
      this.option = option;
   }

   /**
    * Indicates the file type extension
    *
    * @return
    */
   public String getExtension() {
      return extension;
   }

   /**
    * The description of the file type
    *
    * @return
    */
   public String getDescription() {
      return description;
   }

   /**
    * The option name for each enumerated type defined in EnumLogExport.
    *
    * @return
    */
   public String getOption() {
      return option;
   }

   public static final Map<String, EnumLogExport> OPTION_MAP;
   public static final Set<String> ALLOWABLE_OPTIONS;

   static {
      OPTION_MAP = new HashMap<String, EnumLogExport>();
      ALLOWABLE_OPTIONS = new HashSet<String>();
      for (int i = 0; i < EnumLogExport.values().length; i++) {
         EnumLogExport e = EnumLogExport.values()[i];
         OPTION_MAP.put(e.option, EnumLogExport.values()[i]);
         ALLOWABLE_OPTIONS.add(e.option);
      }
   }

   /**
    * Returns null for an unknown key, including null itself, because HashMap.get returns null for
    * absent keys.
    */
   public static EnumLogExport findByOptionName(String option) {
      return OPTION_MAP.get(option);
   }
}
