/*
 * Creates the custom terminal subsystem for a host on top of the SSH terminal configuration.
 * Connector lookup and assignment go through the singleton manager, keyed by host and
 * ISshService.class, rather than through the superclass storage.
 */
package com.vmware.vide.rse.subsystems;

import com.vmware.vide.rse.connector.vIDESshConnectorService;
import com.vmware.vide.rse.connector.vIDESshConnectorServiceManager;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.internal.services.ssh.ISshService;
import org.eclipse.rse.subsystems.terminals.ssh.SshTerminalSubSystemConfiguration;

/**
 * VSphere Terminal subsystem configuration. Configures new vsphere terminal subsystems.
 */
public class vIDETerminalSubSystemConfiguration extends SshTerminalSubSystemConfiguration {
   @Override
   public ISubSystem createSubSystemInternal(IHost host) {

      // The cast expects the manager to hold a vIDESshConnectorService for this host; any other
      // connector type throws ClassCastException.
      vIDESshConnectorService connectorService = (vIDESshConnectorService) getConnectorService(host);

      ISubSystem subsys = new vIDETerminalServiceSubSystem(host, connectorService, createTerminalService(host));

      return subsys;
   }

   @Override
   public IConnectorService getConnectorService(IHost host) {
      // Because getConnectorService and setConnectorService both use the same key, a connector
      // stored here is the one later returned for the host.
      return vIDESshConnectorServiceManager.getInstance().getConnectorService(host, ISshService.class);
   }

   @Override
   public void setConnectorService(IHost host, IConnectorService connectorService) {
      vIDESshConnectorServiceManager.getInstance().setConnectorService(host, ISshService.class, connectorService);
   }

}
