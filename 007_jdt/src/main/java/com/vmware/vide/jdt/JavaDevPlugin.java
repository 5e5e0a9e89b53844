package com.vmware.vide.jdt;

import com.vmware.vide.jdt.ant.AntUtils;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class JavaDevPlugin extends AbstractUIPlugin {

   // The plug-in ID
   public static final String PLUGIN_ID = "com.vmware.vide.jdt";

   // Beacon name used when logging activities
   public static final String VMWB_JAVA_BEACON = "vmwjava";

   public static final String VMWB_JAVA_BEACON_DEPLOY_AND_DEBUG_ACTIVITY = "DeployAndDebug";

   // The shared instance
   private static JavaDevPlugin plugin;

   /**
    * The constructor
    */
   public JavaDevPlugin() {
   }

   public void start(BundleContext context) throws Exception {
      super.start(context);
      // Set before the Ant scan and before any class that reads getDefault() in a static
      // initialiser, such as JavaDevProjectIdentity; until then getDefault() returns null.
      plugin = this;
      AntUtils.scanForAntPropertyExtensions();
   }

   public void stop(BundleContext context) throws Exception {
      // Cleared first so getDefault() returns null once shutdown begins.
      plugin = null;
      super.stop(context);
   }

   /**
    * Returns the shared instance
    *
    * @return the shared instance
    */
   public static JavaDevPlugin getDefault() {
      return plugin;
   }

}
