package com.vmware.vide.dashboard.peweb;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {
   // The plug-in ID.
   public static final String PLUGIN_ID = "com.vmware.vide.dashboard.peweb";

   /** Default proxy server name */
   private static final String PROXY_SERVER_NAME = "proxy-gateway.example";

   /**
    * Used when SR_PROXY_SERVER_PORT is unset or not a valid integer.
    */
   private static final int PROXY_SERVER_PORT = 443;

   // The shared instance.
   private static Activator plugin;

   /* (non-Javadoc)
    * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
    */
   @Override
   public void start(BundleContext context) throws Exception {
      super.start(context);
      // Set only after super.start succeeds, so getDefault() returns null until the plug-in has
      // started.
      plugin = this;
   }

   /* (non-Javadoc)
    * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
    */
   @Override
   public void stop(BundleContext context) throws Exception {
      // Cleared before super.stop, so getDefault() returns null while stopping.
      plugin = null;
      super.stop(context);
   }

   /**
    * Returns the shared instance.
    */
   public static Activator getDefault() {
      return plugin;
   }
   
   /**
    * Look in the environment for the server name to use, using a suitable default if not provided.
    * @return serverName
    */
   public static String getProxyServerName() {
      String serverUrl = PROXY_SERVER_NAME;
      // Only presence is checked, so an empty value is returned as the server name.
      if(System.getenv("SR_PROXY_SERVER_NAME") != null) {
         serverUrl = System.getenv("SR_PROXY_SERVER_NAME");
      }

      return serverUrl;
   }
   
   /**
    * Look in the environment for the port to use, using a suitable default if not provided.
    * @return portNumber
    */
   public static int getProxyPortNumber() {
      int serverPort = PROXY_SERVER_PORT;
      // A value that does not parse, such as "abc", falls back to 443 without logging.
      if(System.getenv("SR_PROXY_SERVER_PORT") != null) {
         try {
            serverPort = Integer.parseInt(System.getenv("SR_PROXY_SERVER_PORT"));
         } catch(NumberFormatException e) {
            serverPort = PROXY_SERVER_PORT;
         } 
      }

      return serverPort;
   }
}
