package com.vmware.vide.rse.connector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.AbstractConnectorService;

/**
 * Keeps the user id and password of a Windows host for the tools that reach it; it opens no
 * connection of its own, so connecting only makes sure the credentials are known.
 */
public class UserCredentialsConnectorService extends AbstractConnectorService {
   private boolean connected;

   public UserCredentialsConnectorService(IHost host) {
      super("User Credentials", "User credentials for " + host.getHostName(), host, 0);
   }

   @Override
   protected void internalConnect(IProgressMonitor monitor) {
      connected = true;
   }

   @Override
   protected void internalDisconnect(IProgressMonitor monitor) {
      connected = false;
   }

   @Override
   public boolean isConnected() {
      return connected;
   }
}
