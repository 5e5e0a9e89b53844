/*
 * Pairs a directory with a regex for file names in it, compared by text so it can serve as a set
 * or map key. String.valueOf turns a null part into "null", so two null parts compare equal.
 */
package com.vmware.vide.vlogbrowser.core.model;

/**
 * A directory and a regex for the names of the files in it.
 */
public class LocationAndFilePattern {
   private final String directory;
   private final String regex;

   public LocationAndFilePattern(String directory, String regex) {
      this.directory = directory;
      this.regex = regex;
   }

   public String getDirectory() {
      return directory;
   }

   public String getRegex() {
      return regex;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof LocationAndFilePattern)) {
         return false;
      }
      LocationAndFilePattern other = (LocationAndFilePattern) obj;
      return String.valueOf(directory).equals(String.valueOf(other.directory))
            && String.valueOf(regex).equals(String.valueOf(other.regex));
   }

   @Override
   public int hashCode() {
      // Built from the same String.valueOf texts as equals, so equal objects always get equal
      // hashes.
      return String.valueOf(directory).hashCode() * 31 + String.valueOf(regex).hashCode();
   }

   @Override
   public String toString() {
      // Plain concatenation: "/var/log/" and "hostd" give "/var/log/hostd".
      return directory + regex;
   }
}
