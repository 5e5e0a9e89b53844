package com.vmware.vide.rse.connector;

import com.vmware.vide.rse.ui.dialogs.InstallCertificateDialog;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.AbstractConnectorService;
import org.eclipse.rse.services.clientserver.messages.SystemMessage;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/**
 * Logs in to the vSphere API of an ESX host or vCenter at https://host:port/sdk (port 443 unless the
 * system property com.vmware.vide.rse.sdk.port says otherwise). The host's certificate must be
 * trusted by the workbench trust store first; the user is asked to install an untrusted one.
 */
public class ResourcesConnectorService extends AbstractConnectorService {
   public static final String SDK_PORT_PROPERTY = "com.vmware.vide.rse.sdk.port";

   private volatile ServiceInstance serviceInstance;

   public ResourcesConnectorService(IHost host) {
      super("Resources Connector Service", "vSphere API connection to " + host.getHostName(), host,
            Integer.getInteger(SDK_PORT_PROPERTY, 443));
   }

   @Override
   protected void internalConnect(IProgressMonitor monitor) throws Exception {
      String host = getHost().getHostName();
      String hostColonPort = host + ":" + getPort();
      monitor.subTask("Connecting to " + hostColonPort);
      try {
         InetAddress.getByName(host);
      } catch (UnknownHostException e) {
         throw new SystemMessageException(new SystemMessage("Cannot connect to " + hostColonPort, "Unknown host " + host), e);
      }
      boolean prompt = !vIDESshConnectorServiceManager.getInstance().getSuppressPopups();
      if (!InstallCertificateDialog.checkCertificate(null, prompt, hostColonPort)) {
         throw new SystemMessageException(new SystemMessage("The certificate of " + hostColonPort
                                                            + " is not trusted", null));
      }
      URL url = new URL("https", host, getPort(), "/sdk");
      try {
         // the certificate was checked against the workbench trust store above
         serviceInstance = new ServiceInstance(url, getUserId(), getSignonInfo().getPassword(), true);
      } catch (InvalidLogin e) {
         clearPassword(false);
         throw new SystemMessageException(new SystemMessage("Cannot log in to " + host
                                                            + ": incorrect user name or password", null), e);
      } catch (RemoteException e) {
         Throwable cause = e.getCause() == null ? e : e.getCause();
         String detail = cause instanceof UnknownHostException ? "Unknown host " + cause.getMessage() : cause.toString();
         throw new SystemMessageException(new SystemMessage("Cannot connect to " + hostColonPort, detail), e);
      }
   }

   @Override
   protected void internalDisconnect(IProgressMonitor monitor) {
      ServiceInstance si = serviceInstance;
      serviceInstance = null;
      if (si != null) {
         try {
            si.getServerConnection().logout();
         } catch (Exception e) {
            // the session is dropped anyway
         }
      }
   }

   @Override
   public boolean isConnected() {
      return serviceInstance != null;
   }

   /** The logged-in API session, or null when not connected. */
   public ServiceInstance getServiceInstance() {
      return serviceInstance;
   }

   /** Forgets a session the server no longer accepts, so the next connect logs in again. */
   public void handleSessionLost() {
      serviceInstance = null;
      fireChanged();
   }
}
