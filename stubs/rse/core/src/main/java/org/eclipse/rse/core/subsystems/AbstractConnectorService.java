/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.subsystems;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.rse.core.PasswordPersistenceManager;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.RSEPreferencesManager;
import org.eclipse.rse.core.events.ISystemResourceChangeEvents;
import org.eclipse.rse.core.events.SystemResourceChangeEvent;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.SystemSignonInformation;
import org.eclipse.rse.services.clientserver.messages.SystemMessage;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/** Credentials, subsystem list and the connect/disconnect sequence; subclasses open the connection. */
public abstract class AbstractConnectorService implements IConnectorService {
   private static ICredentialsPrompt credentialsPrompt;

   private final String name;
   private final String description;
   private final IHost host;
   private int port;
   private SystemSignonInformation signonInfo;
   private final List<ISubSystem> subSystems = new ArrayList<ISubSystem>();
   private final Object connectLock = new Object();

   protected AbstractConnectorService(String name, String description, IHost host, int port) {
      this.name = name;
      this.description = description;
      this.host = host;
      this.port = port;
   }

   public static void setCredentialsPrompt(ICredentialsPrompt prompt) {
      credentialsPrompt = prompt;
   }

   public IHost getHost() {
      return host;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public String getUserId() {
      String userId = host.getDefaultUserId();
      if (userId == null || userId.isEmpty()) {
         userId = RSEPreferencesManager.getDefaultUserId(host.getSystemType());
      }
      return userId;
   }

   public void setUserId(String userId) {
      if (userId != null && !userId.equals(host.getDefaultUserId())) {
         host.setDefaultUserId(userId);
         host.commit();
      }
      if (signonInfo != null && !signonInfo.getUserId().equals(userId)) {
         signonInfo = null;
      }
   }

   public boolean supportsPassword() {
      return true;
   }

   public boolean supportsUserId() {
      return true;
   }

   /** The credentials in memory, or null. */
   public SystemSignonInformation getSignonInfo() {
      return signonInfo;
   }

   public void setPassword(String userId, String password, boolean persist, boolean propagate) {
      signonInfo = new SystemSignonInformation(host.getHostName(), userId, password, host.getSystemType());
      if (persist) {
         PasswordPersistenceManager.getInstance().add(
            new SystemSignonInformation(host.getHostName(), userId, password, host.getSystemType()), true);
      }
      if (propagate) {
         for (IConnectorService other : host.getConnectorServices()) {
            if (other != this && other instanceof AbstractConnectorService && other.supportsPassword()) {
               ((AbstractConnectorService) other).signonInfo =
                  new SystemSignonInformation(host.getHostName(), userId, password, host.getSystemType());
            }
         }
      }
   }

   public boolean hasPassword(boolean onDisk) {
      if (signonInfo != null && signonInfo.getPassword() != null) {
         return true;
      }
      return onDisk && PasswordPersistenceManager.getInstance().find(host.getSystemType(), host.getHostName(), getUserId()) != null;
   }

   public void clearPassword(boolean persist) {
      signonInfo = null;
      if (persist) {
         PasswordPersistenceManager.getInstance().remove(host.getSystemType(), host.getHostName(), getUserId());
      }
   }

   public void acquireCredentials(boolean reacquire) throws SystemMessageException {
      if (!supportsPassword()) {
         return;
      }
      if (!reacquire) {
         if (signonInfo != null && signonInfo.getPassword() != null && signonInfo.getUserId().equals(getUserId())) {
            return;
         }
         SystemSignonInformation saved =
            PasswordPersistenceManager.getInstance().find(host.getSystemType(), host.getHostName(), getUserId());
         if (saved != null) {
            signonInfo = saved;
            return;
         }
      }
      if (credentialsPrompt == null || !credentialsPrompt.promptForCredentials(this, reacquire)) {
         throw new SystemMessageException(new SystemMessage("No password given for " + getUserId() + "@"
                                                            + host.getHostName(), null));
      }
   }

   public ISubSystem[] getSubSystems() {
      synchronized (subSystems) {
         return subSystems.toArray(new ISubSystem[subSystems.size()]);
      }
   }

   public void registerSubSystem(ISubSystem subSystem) {
      synchronized (subSystems) {
         if (!subSystems.contains(subSystem)) {
            subSystems.add(subSystem);
         }
      }
   }

   /** Asks for credentials if none are known, opens the connection, then sets up the subsystems. */
   public void connect(IProgressMonitor monitor) throws Exception {
      if (isConnected()) {
         return;
      }
      if (monitor == null) {
         monitor = new NullProgressMonitor();
      }
      acquireCredentials(false);
      synchronized (connectLock) {
         if (isConnected()) {
            return;
         }
         internalConnect(monitor);
      }
      for (ISubSystem ss : getSubSystems()) {
         if (ss instanceof SubSystem) {
            ((SubSystem) ss).initializeSubSystem(monitor);
         }
      }
      fireChanged();
   }

   public void disconnect(IProgressMonitor monitor) throws Exception {
      if (monitor == null) {
         monitor = new NullProgressMonitor();
      }
      for (ISubSystem ss : getSubSystems()) {
         if (ss instanceof SubSystem) {
            ((SubSystem) ss).uninitializeSubSystem(monitor);
         }
      }
      synchronized (connectLock) {
         internalDisconnect(monitor);
      }
      fireChanged();
   }

   protected void fireChanged() {
      RSECorePlugin.getTheSystemRegistry().fireEvent(
         new SystemResourceChangeEvent(host, ISystemResourceChangeEvents.EVENT_HOST_CHANGED, null));
   }

   /** Opens the connection with getUserId() and the password of getSignonInfo(). */
   protected abstract void internalConnect(IProgressMonitor monitor) throws Exception;

   protected abstract void internalDisconnect(IProgressMonitor monitor) throws Exception;

   public abstract boolean isConnected();
}
