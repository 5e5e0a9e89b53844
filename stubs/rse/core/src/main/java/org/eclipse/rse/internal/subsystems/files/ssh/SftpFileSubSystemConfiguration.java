/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.subsystems.files.ssh;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.internal.connectorservice.ssh.SshConnectorServiceManager;
import org.eclipse.rse.internal.services.ssh.ISshService;
import org.eclipse.rse.internal.services.ssh.ISshSessionProvider;
import org.eclipse.rse.internal.services.ssh.files.SftpFileService;
import org.eclipse.rse.services.files.IFileService;
import org.eclipse.rse.subsystems.files.core.servicesubsystem.FileServiceSubSystemConfiguration;

/** SFTP file subsystems over the host's shared SSH connector service. */
public class SftpFileSubSystemConfiguration extends FileServiceSubSystemConfiguration {

   @Override
   public IConnectorService getConnectorService(IHost host) {
      return SshConnectorServiceManager.getInstance().getConnectorService(host, ISshService.class);
   }

   @Override
   public void setConnectorService(IHost host, IConnectorService connectorService) {
      SshConnectorServiceManager.getInstance().setConnectorService(host, ISshService.class, connectorService);
   }

   @Override
   public IFileService createFileService(IHost host) {
      return new SftpFileService((ISshSessionProvider) getConnectorService(host));
   }
}
