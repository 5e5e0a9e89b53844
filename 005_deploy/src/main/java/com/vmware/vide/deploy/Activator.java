package com.vmware.vide.deploy;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the deploy plug-in; its preference store keeps the workspace deploy operations.
 */
public class Activator extends AbstractUIPlugin {

   public static final String PLUGIN_ID = "com.vmware.vide.deploy";

   private static Activator plugin;

   @Override
   public void start(BundleContext context) throws Exception {
      super.start(context);
      plugin = this;
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      plugin = null;
      super.stop(context);
   }

   public static Activator getDefault() {
      return plugin;
   }
}
