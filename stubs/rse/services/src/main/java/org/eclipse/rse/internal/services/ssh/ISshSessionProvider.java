/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.services.ssh;

import com.jcraft.jsch.Session;

/** Hands the connected SSH session to the services that use it. */
public interface ISshSessionProvider {
   /** The connected session, or null when not connected. */
   Session getSession();

   /** Tells the provider that the session broke. */
   void handleSessionLost();
}
