/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.subsystems;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rse.core.model.IHost;

/** Hands out one connector service per host and subsystem interface, so subsystems can share it. */
public abstract class AbstractConnectorServiceManager {
   private final Map<IHost, Map<Class<?>, IConnectorService>> services = new HashMap<IHost, Map<Class<?>, IConnectorService>>();

   public synchronized IConnectorService getConnectorService(IHost host, Class<?> commonSSinterface) {
      Map<Class<?>, IConnectorService> byInterface = services.get(host);
      if (byInterface == null) {
         byInterface = new HashMap<Class<?>, IConnectorService>();
         services.put(host, byInterface);
      }
      IConnectorService service = byInterface.get(commonSSinterface);
      if (service == null) {
         service = createConnectorService(host);
         byInterface.put(commonSSinterface, service);
      }
      return service;
   }

   public synchronized void setConnectorService(IHost host, Class<?> commonSSinterface, IConnectorService connectorService) {
      Map<Class<?>, IConnectorService> byInterface = services.get(host);
      if (byInterface == null) {
         byInterface = new HashMap<Class<?>, IConnectorService>();
         services.put(host, byInterface);
      }
      byInterface.put(commonSSinterface, connectorService);
   }

   public abstract IConnectorService createConnectorService(IHost host);
}
