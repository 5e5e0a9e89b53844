/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.importexport.files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;

/** Reads "connection:path" destination strings. */
public class Utilities {

   /** The connection named before the first ':' (connection name, else host name), or null. */
   public static IHost parseForSystemConnection(String destination) {
      if (destination == null) {
         return null;
      }
      int colon = destination.indexOf(':');
      if (colon <= 0) {
         return null;
      }
      String name = destination.substring(0, colon);
      IHost byHostName = null;
      for (IHost host : RSECorePlugin.getTheSystemRegistry().getHosts()) {
         if (host.getAliasName().equals(name)) {
            return host;
         }
         if (byHostName == null && host.getHostName().equalsIgnoreCase(name)) {
            byHostName = host;
         }
      }
      return byHostName;
   }

   /** The remote file after the first ':' on that connection, or null. */
   public static IRemoteFile parseForIRemoteFile(String destination) {
      IHost host = parseForSystemConnection(destination);
      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
      if (fss == null) {
         return null;
      }
      try {
         return fss.getRemoteFileObject(destination.substring(destination.indexOf(':') + 1), new NullProgressMonitor());
      } catch (Exception e) {
         return null;
      }
   }
}
