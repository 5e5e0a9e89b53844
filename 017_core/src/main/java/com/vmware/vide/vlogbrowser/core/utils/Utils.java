package com.vmware.vide.vlogbrowser.core.utils;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.utils.net.NetUtils;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileManager;

import java.io.File;
import java.util.Locale;

/**
 * Platform and host helpers of the log browser.
 */
public class Utils {

   public static boolean isPlatformMac() {
      return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
   }

   public static boolean isPlatformWindows() {
      return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
   }

   /**
    * The path separator of a host: this machine's for the local host, else "/".
    */
   public static String getPathSep(String host) {
      if (host != null && (LogFileManager.isLocalHost(host) || NetUtils.isLocalHost(host))) {
         return File.separator;
      }
      return "/";
   }

   /**
    * The ESX version of an ESX host, "" for other hosts or when it cannot be read.
    */
   public static String getSafeEsxVersion(ITarget target, String hostType) {
      if (target == null || hostType == null
            || !hostType.toLowerCase(Locale.ROOT).startsWith("esx")) {
         return "";
      }
      try {
         String version = target.getESXVersion();
         return version == null ? "" : version;
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Removes one pair of enclosing single or double quotes.
    */
   public static String stripQuotes(String s) {
      if (s == null || s.length() < 2) {
         return s;
      }
      char first = s.charAt(0);
      if ((first == '\'' || first == '"') && s.charAt(s.length() - 1) == first) {
         return s.substring(1, s.length() - 1);
      }
      return s;
   }

   // No instantiation.
   private Utils() {
   }
}
