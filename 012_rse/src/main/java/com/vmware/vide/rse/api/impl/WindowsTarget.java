/*
 * Target of an RSE Windows host: connect, disconnect and isConnected act on the host's
 * UserCredentialsConnectorService when there is one, and do nothing or report false when there is
 * none. getPassword takes the password from that service's sign-on information, else from the
 * password store. Every file and command operation throws UnsupportedOperationException.
 */
package com.vmware.vide.rse.api.impl;

import com.vmware.vide.rse.connector.UserCredentialsConnectorService;
import com.vmware.vide.target.api.ICommandOutputListener;
import com.vmware.vide.target.api.ITargetFile;
import com.vmware.vide.target.api.ITargetProcess;
import com.vmware.vide.target.api.TargetType;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.PasswordPersistenceManager;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.SystemSignonInformation;
import org.eclipse.rse.core.subsystems.IConnectorService;

/**
 * Target of an RSE Windows connection. It has no SSH or RSE file access; it only keeps the user
 * credentials of its UserCredentialsConnectorService for the tools that reach the host themselves.
 */
public class WindowsTarget extends Target {

   public WindowsTarget(TargetManager targetManager, TargetType targetType, IHost host) {
      super(targetManager, targetType, host);
   }

   /**
    * The first connector service of the host that is a UserCredentialsConnectorService, or null;
    * looked up again on each call, not cached.
    */
   private IConnectorService credentials() {
      for (IConnectorService cs : getHost().getConnectorServices()) {
         if (cs instanceof UserCredentialsConnectorService) {
            return cs;
         }
      }
      return null;
   }

   @Override
   public void connect(IProgressMonitor monitor) throws Exception {
      IConnectorService cs = credentials();
      if (cs != null) {
         cs.connect(monitor);
      }
   }

   @Override
   public void disconnect() throws Exception {
      IConnectorService cs = credentials();
      // Disconnects only when connected, so a repeated disconnect does nothing.
      if (cs != null && cs.isConnected()) {
         cs.disconnect(null);
      }
   }

   @Override
   public boolean isConnected() {
      IConnectorService cs = credentials();
      return cs != null && cs.isConnected();
   }

   /**
    * The password in memory, else the saved one; prompting asks through the connector service.
    */
   @Override
   public String getPassword(boolean prompt) {
      // The cast holds because credentials() only returns UserCredentialsConnectorService
      // instances or null.
      UserCredentialsConnectorService cs = (UserCredentialsConnectorService) credentials();
      if (cs == null) {
         return null;
      }
      try {
         if (prompt) {
            // A failure while asking for the credentials gives null instead of an exception.
            cs.acquireCredentials(false);
         }
      } catch (Exception e) {
         return null;
      }
      SystemSignonInformation info = cs.getSignonInfo();
      if (info == null) {
         // With no sign-on information in memory, the password store is searched by system type,
         // host name and user id.
         info = PasswordPersistenceManager.getInstance().find(getHost().getSystemType(), getHostName(), cs.getUserId());
      }
      return info == null ? null : info.getPassword();
   }

   /**
    * Returned, not thrown, so each overriding method below can throw it itself.
    */
   private static Exception unsupported(String what) {
      return new UnsupportedOperationException(what + " is not supported on Windows connections");
   }

   @Override
   public void downloadFile(String remoteFile, File localFileOrDir, IProgressMonitor monitor) throws Exception {
      throw unsupported("File download");
   }

   @Override
   public void uploadFile(File localFile, String remoteFileOrDir, IProgressMonitor monitor) throws Exception {
      throw unsupported("File upload");
   }

   @Override
   public ITargetFile getTargetFile(String remoteFile, IProgressMonitor monitor) throws Exception {
      throw unsupported("File access");
   }

   @Override
   public int executeCommand(String command, ICommandOutputListener listener, IProgressMonitor monitor) throws Exception {
      throw unsupported("Running commands");
   }

   @Override
   public void executeCommandAsync(String command, ICommandOutputListener listener) throws Exception {
      throw unsupported("Running commands");
   }

   @Override
   public ITargetProcess getTargetProcess(String command) throws Exception {
      throw unsupported("Running commands");
   }

   @Override
   public byte[] readRemoteFile(String remoteFile, int size, IProgressMonitor monitor) throws Exception {
      throw unsupported("File access");
   }
}
