package com.vmware.vide.vlogbrowser.core.consts;

import java.io.File;

/**
 * Constants shared by the log browser plug-ins.
 */
public class LogBrowserConsts {

   /**
    * Root of the per-logx_ID staging directories and of the "bundles" download cache.
    */
   public static final File CACHE_DIR = new File(System.getProperty("user.home"),
         ".vmwb" + File.separator + "vlogbrowser" + File.separator + "cache");

   /**
    * Joins a filter term to the one before it. SKIP means the term has no connector and is left
    * out, except for the very first term of a filter.
    */
   public enum BooleanConnector {
      AND, OR, SKIP
   }

   // No instantiation.
   private LogBrowserConsts() {
   }
}
