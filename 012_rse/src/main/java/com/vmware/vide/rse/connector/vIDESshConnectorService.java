package com.vmware.vide.rse.connector;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.internal.connectorservice.ssh.SshConnectorService;
import org.eclipse.rse.services.clientserver.messages.SystemMessage;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/**
 * SSH connector of the vIDE system types. When the manager suppresses popups, a missing password is
 * an error instead of a prompt.
 */
public class vIDESshConnectorService extends SshConnectorService {

   public vIDESshConnectorService(IHost host) {
      super(host);
   }

   @Override
   public void acquireCredentials(boolean reacquire) throws SystemMessageException {
      if (vIDESshConnectorServiceManager.getInstance().getSuppressPopups() && !hasPassword(true)) {
         throw new SystemMessageException(new SystemMessage("No password for " + getUserId() + "@"
                                                            + getHost().getHostName(), null));
      }
      super.acquireCredentials(reacquire && !vIDESshConnectorServiceManager.getInstance().getSuppressPopups());
   }
}
