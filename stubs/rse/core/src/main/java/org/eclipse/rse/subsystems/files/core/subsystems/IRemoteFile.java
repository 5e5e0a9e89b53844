/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.subsystems.files.core.subsystems;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.rse.core.model.IHost;

/** A remote file or folder as last read from its host. */
public interface IRemoteFile extends IAdaptable {
   String getName();

   String getAbsolutePath();

   String getCanonicalPath();

   /** The parent folder path, null for a root. */
   String getParentPath();

   boolean isDirectory();

   boolean isFile();

   boolean isRoot();

   boolean exists();

   boolean canRead();

   boolean canWrite();

   long getLastModified();

   long getLength();

   String getEncoding();

   /** Marks the information as out of date; read the file again to refresh it. */
   void markStale(boolean stale);

   boolean isStale();

   IRemoteFileSubSystem getParentRemoteFileSubSystem();

   IHost getHost();
}
