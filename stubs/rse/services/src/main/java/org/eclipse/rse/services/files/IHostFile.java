/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.services.files;

/** A file or folder as a file service reports it. */
public interface IHostFile {
   String getName();

   /** The parent folder path, null for a root. */
   String getParentPath();

   String getAbsolutePath();

   boolean isDirectory();

   boolean isFile();

   boolean isRoot();

   boolean exists();

   long getModifiedDate();

   long getSize();

   boolean canRead();

   boolean canWrite();
}
