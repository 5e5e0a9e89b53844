package com.vmware.vide.target.api.impl.sdk;

import com.vmware.vide.target.api.impl.AbstractConnectionManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;

/**
 * Implementation of {@link AbstractConnectionManager} for VI SDK access to an ESX host or vCenter
 * server: logs in to the web service at https://host:port/sdk (port 443 unless the system property
 * com.vmware.vide.rse.sdk.port says otherwise). Server certificates are not checked.
 */
public class SdkConnectionManager extends AbstractConnectionManager {

   private static final String SDK_PORT_PROPERTY = "com.vmware.vide.rse.sdk.port";

   private ServiceInstance serviceInstance;

   public SdkConnectionManager(String host, String user, String password) {
      super(host, user, password);
   }

   /**
    * @return the logged-in service instance; logs in first when not connected
    * @throws Exception
    *            when the login fails
    */
   public ServiceInstance getServiceInstance() throws Exception {
      connect();
      return serviceInstance;
   }

   @Override
   public synchronized void connect() throws Exception {
      if (!isConnected()) {
         serviceInstance = new ServiceInstance(new URL("https", host, Integer.getInteger(SDK_PORT_PROPERTY, 443), "/sdk"), user, password, true);
      }
   }

   @Override
   public synchronized void disconnect() throws Exception {
      if (isConnected()) {
         try {
            serviceInstance.getServerConnection().logout();
         } finally {
            serviceInstance = null;
         }
      }
   }

   @Override
   public synchronized boolean isConnected() {
      return serviceInstance != null;
   }
}
