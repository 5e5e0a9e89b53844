package com.vmware.vide.vlogbrowser.core.utils;

/**
 * <p>
 * Contains the constant beacons of the log browser.
 * <p>
 *
 */
public class LogBrowserBeacons {
   /**
    * The values are plain string identifiers, so renaming one changes what every user of that
    * constant sends or compares.
    */
   public static final String ID = "vlogbrowser";
   
   
   //Log activity beacons
   public final static String ACTIVITY_OPEN_LOGFILE = "OpenLogFile";
   public final static String ACTIVITY_ACCESS_HOST_TYPE = "AccessHostType";
   public final static String ACTIVITY_OPEN_GRAPH = "OpenGraph";  
   public final static String ACTIVITY_FILTER = "UseFilter";
   public final static String ACTIVITY_HIGHLIGHT = "UseHighlight";
   public final static String ACTIVITY_ADJUST_TIME = "UseAdjustTime";   
   
   // No instantiation.
   private LogBrowserBeacons() {}
}
