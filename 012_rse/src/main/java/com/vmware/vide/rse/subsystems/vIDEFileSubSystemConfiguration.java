/*
 * Configures the file subsystem of the vIDE system types. Connectors are kept by the shared vIDE
 * SSH connector manager, keyed by host and ISshService, instead of by this configuration. Any
 * subsystem that asks the manager with the same key shares the connection. The file service is
 * built around that connector, which it uses as its source of SSH sessions.
 */
package com.vmware.vide.rse.subsystems;

import com.vmware.vide.rse.connector.vIDESshConnectorService;
import com.vmware.vide.rse.connector.vIDESshConnectorServiceManager;
import com.vmware.vide.rse.service.vIDEFileService;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.internal.services.ssh.ISshService;
import org.eclipse.rse.services.files.IFileService;
import org.eclipse.rse.subsystems.files.core.servicesubsystem.FileServiceSubSystemConfiguration;

/**
 * File subsystem of the vIDE system types: shell commands and scp over the host's shared
 * vIDE SSH connector.
 */
public class vIDEFileSubSystemConfiguration extends FileServiceSubSystemConfiguration {

   @Override
   public IConnectorService getConnectorService(IHost host) {
      // Asking the manager by host and ISshService.class returns the connector shared with other
      // SSH-based subsystems of the host.
      return vIDESshConnectorServiceManager.getInstance().getConnectorService(host, ISshService.class);
   }

   @Override
   public void setConnectorService(IHost host, IConnectorService connectorService) {
      vIDESshConnectorServiceManager.getInstance().setConnectorService(host, ISshService.class, connectorService);
   }

   @Override
   public IFileService createFileService(IHost host) {
      // The cast relies on the manager holding a vIDESshConnectorService for this key.
      // vIDEFileService reads its session from the connector on every operation.
      return new vIDEFileService((vIDESshConnectorService) getConnectorService(host));
   }
}
