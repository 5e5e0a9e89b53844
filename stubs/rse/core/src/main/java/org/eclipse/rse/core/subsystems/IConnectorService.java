/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.subsystems;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/** Holds the live connection to a host that one or more subsystems share, and its credentials. */
public interface IConnectorService {
   IHost getHost();

   String getName();

   String getDescription();

   int getPort();

   void setPort(int port);

   /** The user id; it is kept with the host, so all connector services of a host share it. */
   String getUserId();

   void setUserId(String userId);

   /**
    * Sets the password for userId: kept in memory, also saved when persist is true, and also given to
    * the other connector services of the host when propagate is true.
    */
   void setPassword(String userId, String password, boolean persist, boolean propagate);

   /** Whether a password is known: in memory, or (onDisk) also among the saved ones. */
   boolean hasPassword(boolean onDisk);

   /** Forgets the password in memory, and the saved one too when persist is true. */
   void clearPassword(boolean persist);

   boolean supportsPassword();

   boolean supportsUserId();

   /**
    * Makes sure a password is known: the one in memory, else the saved one, else the user is asked.
    * With reacquire the user is always asked.
    */
   void acquireCredentials(boolean reacquire) throws SystemMessageException;

   boolean isConnected();

   void connect(IProgressMonitor monitor) throws Exception;

   void disconnect(IProgressMonitor monitor) throws Exception;

   ISubSystem[] getSubSystems();

   void registerSubSystem(ISubSystem subSystem);
}
