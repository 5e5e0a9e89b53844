/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.subsystems.files.core.model;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;

/** Finds the file subsystem of a host. */
public class RemoteFileUtility {
   /** The first file subsystem of the host, or null. */
   public static IRemoteFileSubSystem getFileSubSystem(IHost host) {
      if (host == null) {
         return null;
      }
      for (ISubSystem ss : host.getSubSystems()) {
         if (ss instanceof IRemoteFileSubSystem) {
            return (IRemoteFileSubSystem) ss;
         }
      }
      return null;
   }
}
