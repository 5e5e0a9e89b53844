/*
 * Publishes the running plugin in a static field and lazily builds one ITargetManager from a
 * provider extension. start sets the field that getDefault and getTheTargetManager read, and stop
 * clears it, so they only work while the bundle is started. getTargetManager caches the manager
 * from the first provider whose headless attribute matches the current mode.
 */
package com.vmware.vide.target.api;

import com.vmware.vide.utils.local.VMWBConfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class TargetManagerPlugin extends Plugin {

   /**
    * Set in start and cleared in stop; null outside that window.
    */
   private static TargetManagerPlugin instance;

   private ITargetManager manager;

   // constructor
   public TargetManagerPlugin() {
      super();
   }

   @Override
   public void start(BundleContext context) throws Exception {
      super.start(context);

      instance = this;
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      instance = null;
      super.stop(context);
   }

   /**
    * Gets the plugin instance.
    * 
    * @return TargetManagerPlugin
    */
   public static TargetManagerPlugin getDefault() {
      return instance;
   }

   /**
    * Return the ITargetManager implementation.
    * 
    * @return ITargetManager
    */
   public ITargetManager getTargetManager() {

      // Cached once found; while it is still null, each call repeats the whole search, so a failed
      // lookup is retried on the next call.
      if (manager == null) {
         boolean headless = VMWBConfig.isHeadless();
         String pluginName = getBundle().getSymbolicName();

         IExtensionRegistry registry = Platform.getExtensionRegistry();
         // The extension point is looked up under this bundle's own symbolic name, with the simple
         // id provider.
         IExtensionPoint point = registry.getExtensionPoint(pluginName, "provider");

         if (point != null) {
            // the first provider matching the headless mode is used
            search:
            for (IExtension extension : point.getExtensions()) {
               for (IConfigurationElement element : extension.getConfigurationElements()) {
                  try {
                     String h = element.getAttribute("headless");
                     // A missing headless attribute parses as false, so such a provider is only
                     // chosen in non-headless mode.
                     if (headless == Boolean.parseBoolean(h)) {
                        Object extObject = element.createExecutableExtension("class");
                        manager = ((ITargetManagerProvider) extObject).getTargetManager();
                        break search;
                     }
                  } catch (CoreException e) {
                     // A provider that fails to instantiate is skipped and the search goes on.
                     e.printStackTrace();
                  }
               }
            }
         }
         if (manager == null) {
            System.err.printf("Failed to create %s target manager implementation\n",
                  headless ? "headless" : "normal");
         }
      }
      return manager;
   }

   public static ITargetManager getTheTargetManager() {
      return getDefault().getTargetManager();
   }
}
