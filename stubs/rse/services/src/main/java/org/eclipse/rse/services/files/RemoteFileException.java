/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.services.files;

import org.eclipse.rse.services.clientserver.messages.SystemMessage;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/** A failed operation on a remote file, with the exception the remote side raised. */
public class RemoteFileException extends SystemMessageException {
   private static final long serialVersionUID = 1L;
   private final Exception remoteException;

   public RemoteFileException(String message, Exception remoteException) {
      super(new SystemMessage(message, remoteException == null ? null : remoteException.getMessage()), remoteException);
      this.remoteException = remoteException;
   }

   public Exception getRemoteException() {
      return remoteException;
   }
}
