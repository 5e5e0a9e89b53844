package com.vmware.vide.ws.sso;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the SSO preprocessor bundle; its symbolic name is the id of the errors it sends.
 */
public class WsSsoPreprocessorPlugin extends Plugin {

   private static WsSsoPreprocessorPlugin plugin;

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

   public static WsSsoPreprocessorPlugin getDefault() {
      return plugin;
   }
}
