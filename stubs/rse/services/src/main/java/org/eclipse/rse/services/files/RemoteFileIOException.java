/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.services.files;

/** An I/O failure while talking to the remote host. */
public class RemoteFileIOException extends RemoteFileException {
   private static final long serialVersionUID = 1L;

   public RemoteFileIOException(Exception remoteException) {
      super("I/O error on the remote host: " + remoteException.getMessage(), remoteException);
   }
}
