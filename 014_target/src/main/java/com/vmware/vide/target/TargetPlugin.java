package com.vmware.vide.target;

import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.impl.TargetManager;

import java.io.File;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class TargetPlugin extends Plugin {

   // The shared instance
   private static TargetPlugin instance;

   private ITargetManager manager;

   /*
    * (non-Javadoc)
    * @see
    * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
    */
   public void start(BundleContext context) throws Exception {
      super.start(context);

      // Set only after super.start(), so getDefault() returns null until the bundle has started.
      // Target reads getDefault() in a static initializer, so it must not be loaded before then.
      instance = this;
      manager = new TargetManager();
   }

   /*
    * (non-Javadoc)
    * @see
    * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
    */
   public void stop(BundleContext context) throws Exception {
      // Cleared before cleanup, so getDefault() returns null while the manager shuts down and
      // afterwards.
      instance = null;
      if (manager != null) {
         manager.cleanup();
      }
      super.stop(context);
   }

   /**
    * Returns the shared instance
    * 
    * @return the shared instance
    */
   public static TargetPlugin getDefault() {
      return instance;
   }

   /**
    * Get a reference to private storage for the plug-in. (The directory for the
    * workspace instance).
    * 
    * @return the plug-in's storage directory under the workspace metadata
    */
   public File getStorageDirectory() {
      final IPath workspace =
         ResourcesPlugin.getWorkspace().getRoot().getLocation();
      final String id = getBundle().getSymbolicName();
      // For a workspace at /ws this yields /ws/.metadata/.plugins/<bundle id>.
      return new File(workspace.toOSString() + "/.metadata/.plugins/" + id);
   }

   public ITargetManager getTargetManager() {
      return manager;
   }
}
