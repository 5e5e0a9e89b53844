/*
 * Records the running plugin instance in a static field between start and stop, and lazily chooses
 * the log browser manager from this bundle's "provider" extension point. The first configuration
 * element whose "headless" attribute matches the current mode supplies a provider, and that
 * provider's manager is cached and returned from then on.
 */
package com.vmware.vide.vlogbrowser.core;

import com.vmware.vide.utils.local.VMWBConfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class LogBrowserPlugin extends Plugin {
   private static LogBrowserPlugin instance;
   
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
   
   public static LogBrowserPlugin getDefault() {
      return instance;
   }

   public static void log(Throwable t) {
      String pluginId = LogBrowserPlugin.getDefault().getBundle().getSymbolicName();
      IStatus status = new Status(IStatus.ERROR, pluginId, "Error", t);
      LogBrowserPlugin.getDefault().getLog().log(status);
   }
   
   private ILogBrowserManager manager;
   
   public ILogBrowserManager getLogBrowserManager() {
      // While no element matches, manager stays null, so the registry is searched again on every
      // call and null is returned.
      if (manager==null) {
         boolean headless = VMWBConfig.isHeadless();      
         String id = getBundle().getSymbolicName();
         IExtensionRegistry registry = Platform.getExtensionRegistry();
         IExtensionPoint point = registry.getExtensionPoint(id, "provider");
         if (point!=null) {
            IExtension[] extensions = point.getExtensions();
            extensionLoop:
            for (IExtension extension : extensions) {
               IConfigurationElement[] elements = extension.getConfigurationElements();
               for (IConfigurationElement element : elements) {
                  try {
                     String value = element.getAttribute("headless"); //$NON-NLS-1$
                     // Boolean.parseBoolean yields false for a missing attribute, so an element
                     // without "headless" is chosen only when not headless.
                     if (headless==Boolean.parseBoolean(value)) {
                        Object object = element.createExecutableExtension("class"); //$NON-NLS-1$
                        ILogBrowserManagerProvider provider = (ILogBrowserManagerProvider) object;
                        manager = provider.getLogBrowserManager();
                        // The labelled break leaves both loops at the first match, so later
                        // providers for the same mode are ignored.
                        break extensionLoop;
                     }
                  } catch (CoreException e) {
                     // A CoreException from one element is printed and the search moves on to the
                     // next element.
                     e.printStackTrace();
                  }
               }
            }
         }
      }
      return manager;
   }
}
