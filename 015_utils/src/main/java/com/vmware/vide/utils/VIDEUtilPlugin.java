package com.vmware.vide.utils;

import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vide.utils.security.SecurePreferencesManager;

import java.io.File;

import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator class controls the plug-in life cycle
 */
public class VIDEUtilPlugin extends Plugin {

   // The plug-in ID
   public static final String PLUGIN_ID = "com.vmware.vide.utils"; //$NON-NLS-1$

   // The shared instance
   private static VIDEUtilPlugin plugin;

   /**
    * Opened in start and closed in stop, so getProxyService only works between the two.
    */
   private ServiceTracker tracker;

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
    */
   @Override
   public void start(BundleContext context) throws Exception {
      super.start(context);
      // getDefault returns null before start and after stop.
      plugin = this;

   // Track proxy service..
      tracker = new ServiceTracker(context, IProxyService.class.getName(), null);
      tracker.open();
   
      /* Restores the beacon info saved when the plugin was
       * last stopped.
       */
      try {
         // Restore failures are printed and swallowed so that a bad state file never stops the
         // plug-in from starting.
         File oldStateFile = HttpLogger.getSavedStateFile();
         if(oldStateFile.canRead()) {
            HttpLogger.loadBeacons(oldStateFile);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }   

      // Open the bundle's secure storage (014's targets keep their passwords in it).
      try {
         SecurePreferencesManager.getInstance()
               .init(getStateLocation().append("secure_storage").toFile().toURI().toURL());
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
    */
   @Override
   public void stop(BundleContext context) throws Exception {
      try {
         File oldStateFile = HttpLogger.getSavedStateFile();
         // Any earlier state file is removed before the beacons are saved to it.
         if(oldStateFile.exists()) oldStateFile.delete();
         HttpLogger.saveBeacons(oldStateFile);
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Runs after the save, so a failure while saving still closes the tracker.
      tracker.close();
      plugin = null;
      super.stop(context);
   }

   /**
    * Returns the shared instance
    * 
    * @return the shared instance
    */
   public static VIDEUtilPlugin getDefault() {
      return plugin;
   }

   public IProxyService getProxyService() {
      // Returns null when no proxy service is registered.
      return (IProxyService) tracker.getService();
   }

}
