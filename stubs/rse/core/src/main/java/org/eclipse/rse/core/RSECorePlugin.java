/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.internal.core.model.SystemRegistry;
import org.osgi.framework.BundleContext;

/** Activator of the core bundle and entry point to the system type and host registries. */
public class RSECorePlugin extends Plugin {
   public static final String PLUGIN_ID = "org.eclipse.rse.core";

   private static RSECorePlugin plugin;
   private static final RSECoreRegistry coreRegistry = new RSECoreRegistry();
   private static SystemRegistry systemRegistry;

   @Override
   public void start(BundleContext context) throws Exception {
      super.start(context);
      plugin = this;
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      synchronized (RSECorePlugin.class) {
         if (systemRegistry != null) {
            systemRegistry.disconnectAll();
            systemRegistry = null;
         }
      }
      plugin = null;
      super.stop(context);
   }

   public static RSECorePlugin getDefault() {
      return plugin;
   }

   public static IRSECoreRegistry getTheCoreRegistry() {
      return coreRegistry;
   }

   /** The hosts and their subsystems, restored from the workspace on first use. */
   public static synchronized ISystemRegistry getTheSystemRegistry() {
      if (systemRegistry == null) {
         systemRegistry = new SystemRegistry();
         systemRegistry.restore();
      }
      return systemRegistry;
   }

   /** Returns once the host registry has been restored. */
   public static void waitForInitCompletion() throws InterruptedException {
      getTheSystemRegistry();
   }
}
