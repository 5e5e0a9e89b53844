package com.vmware.vide.utils.symbol;

import java.util.Map;

/**
 * Variables written "{{NAME}}" in configuration values.
 */
public class Variable {

   public static final String PATTERN_START = "{{";
   public static final String PATTERN_END = "}}";

   /**
    * Replaces each "{{NAME}}" whose NAME is a key of vars by its value, in one pass: a value that
    * itself holds "{{...}}" is inserted as it is. Unknown names stay in the text. A null text or
    * map returns the text unchanged.
    */
   public static String replaceVariables(String text, Map<String, String> vars) {
      if (text == null || vars == null || vars.isEmpty()) {
         return text;
      }
      StringBuilder sb = new StringBuilder();
      int pos = 0;
      int start;
      while ((start = text.indexOf(PATTERN_START, pos)) >= 0) {
         int end = text.indexOf(PATTERN_END, start + PATTERN_START.length());
         if (end < 0) {
            break;
         }
         String name = text.substring(start + PATTERN_START.length(), end);
         String value = vars.get(name);
         if (value == null) {
            // not ours: keep "{{" and look for the next variable after it
            sb.append(text, pos, start + PATTERN_START.length());
            pos = start + PATTERN_START.length();
            continue;
         }
         sb.append(text, pos, start).append(value);
         pos = end + PATTERN_END.length();
      }
      return sb.append(text.substring(pos)).toString();
   }

   private Variable() {
   }
}
