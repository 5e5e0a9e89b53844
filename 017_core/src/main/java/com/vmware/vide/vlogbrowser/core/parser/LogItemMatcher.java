/*
 * Searches one entry's field values and extra lines, read through the LogFormat's entry cache, for
 * a plain keyword or a compiled regex; the first hit ends the search.
 */
package com.vmware.vide.vlogbrowser.core.parser;

import com.vmware.vide.vlogbrowser.core.model.LogItem;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Matches entries that hold a keyword (or a regex) in one of their fields or in their extra
 * lines. Case is ignored unless asked for.
 */
public class LogItemMatcher {
   private final LogFormat logFormat;
   private final String keyword;
   private final Pattern pattern;
   private final boolean caseSensitive;

   public LogItemMatcher(String keyword, LogFormat logFormat) {
      this(keyword, false, false, logFormat);
   }

   public LogItemMatcher(String keyword, boolean isRegex, boolean caseSensitive,
         LogFormat logFormat) {
      this.logFormat = logFormat;
      this.caseSensitive = caseSensitive;
      String kw = keyword == null ? "" : keyword;
      // The keyword is lower-cased once here, so each plain test only lower-cases the value; a
      // null keyword becomes empty.
      this.keyword = caseSensitive ? kw : kw.toLowerCase(Locale.ROOT);
      // The regex is compiled from the keyword as given, and its case-insensitive mode also covers
      // Unicode letters.
      this.pattern = isRegex
            ? Pattern.compile(kw, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
            : null;
   }

   public boolean matchesSomeField(LogItem item) {
      String[] values;
      try {
         values = logFormat.getFieldsAndExtra(item);
      } catch (IOException e) {
         // An entry that cannot be read counts as no match instead of failing the filter.
         return false;
      }
      for (String value : values) {
         // Regex fields not found in the first line come back null.
         if (value == null) {
            continue;
         }
         if (pattern != null) {
            if (pattern.matcher(value).find()) {
               return true;
            }
         } else if ((caseSensitive ? value : value.toLowerCase(Locale.ROOT)).contains(keyword)) {
            return true;
         }
      }
      return false;
   }
}
