/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.subsystems.terminals.ssh;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.internal.connectorservice.ssh.SshConnectorServiceManager;
import org.eclipse.rse.internal.services.ssh.ISshService;
import org.eclipse.rse.internal.services.ssh.ISshSessionProvider;
import org.eclipse.rse.internal.services.ssh.terminal.SshTerminalService;
import org.eclipse.rse.services.terminals.ITerminalService;
import org.eclipse.rse.subsystems.terminals.core.TerminalServiceSubSystemConfiguration;

/** SSH terminal subsystems over the connector service of getConnectorService. */
public class SshTerminalSubSystemConfiguration extends TerminalServiceSubSystemConfiguration {

   @Override
   public IConnectorService getConnectorService(IHost host) {
      return SshConnectorServiceManager.getInstance().getConnectorService(host, ISshService.class);
   }

   @Override
   public void setConnectorService(IHost host, IConnectorService connectorService) {
      SshConnectorServiceManager.getInstance().setConnectorService(host, ISshService.class, connectorService);
   }

   @Override
   public ITerminalService createTerminalService(IHost host) {
      return new SshTerminalService((ISshSessionProvider) getConnectorService(host));
   }
}
