/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.connectorservice.ssh;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.AbstractConnectorServiceManager;
import org.eclipse.rse.core.subsystems.IConnectorService;

/** One SSH connector service per host, shared by its SSH file and terminal subsystems. */
public class SshConnectorServiceManager extends AbstractConnectorServiceManager {
   private static final SshConnectorServiceManager INSTANCE = new SshConnectorServiceManager();

   public static SshConnectorServiceManager getInstance() {
      return INSTANCE;
   }

   @Override
   public IConnectorService createConnectorService(IHost host) {
      return new SshConnectorService(host);
   }
}
