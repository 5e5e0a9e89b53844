package com.vmware.vide.ws;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the web service server bundle. Its symbolic name is the namespace of the
 * extension points 'provider', 'preprocessor' and 'service' that WsServer reads.
 */
public class WsPlugin extends Plugin {

   private static WsPlugin plugin;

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

   public static WsPlugin getDefault() {
      return plugin;
   }
}
