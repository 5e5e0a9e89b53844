/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.subsystems.files.core.subsystems;

import org.eclipse.core.runtime.Platform;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.services.files.IHostFile;

/** A remote file of a file subsystem, over what the file service reported. */
public class RemoteFile implements IRemoteFile {
   private final IRemoteFileSubSystem subSystem;
   private final IHostFile hostFile;
   private boolean stale;

   public RemoteFile(IRemoteFileSubSystem subSystem, IHostFile hostFile) {
      this.subSystem = subSystem;
      this.hostFile = hostFile;
   }

   public IHostFile getHostFile() {
      return hostFile;
   }

   public String getName() {
      return hostFile.getName();
   }

   public String getAbsolutePath() {
      return hostFile.getAbsolutePath();
   }

   public String getCanonicalPath() {
      return hostFile.getAbsolutePath();
   }

   public String getParentPath() {
      return hostFile.getParentPath();
   }

   public boolean isDirectory() {
      return hostFile.isDirectory();
   }

   public boolean isFile() {
      return hostFile.isFile();
   }

   public boolean isRoot() {
      return hostFile.isRoot();
   }

   public boolean exists() {
      return hostFile.exists();
   }

   public boolean canRead() {
      return hostFile.canRead();
   }

   public boolean canWrite() {
      return hostFile.canWrite();
   }

   public long getLastModified() {
      return hostFile.getModifiedDate();
   }

   public long getLength() {
      return hostFile.getSize();
   }

   /**
    * Always the subsystem's encoding in this stub; RSE's RemoteFile first looks for an encoding
    * set on the file itself or on its folders.
    */
   public String getEncoding() {
      return subSystem.getRemoteEncoding();
   }

   public void markStale(boolean stale) {
      this.stale = stale;
   }

   public boolean isStale() {
      return stale;
   }

   public IRemoteFileSubSystem getParentRemoteFileSubSystem() {
      return subSystem;
   }

   public IHost getHost() {
      return subSystem.getHost();
   }

   public <T> T getAdapter(Class<T> adapter) {
      if (adapter.isInstance(this)) {
         return adapter.cast(this);
      }
      return Platform.getAdapterManager().getAdapter(this, adapter);
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof RemoteFile && ((RemoteFile) o).subSystem == subSystem
               && ((RemoteFile) o).getAbsolutePath().equals(getAbsolutePath());
   }

   @Override
   public int hashCode() {
      return getAbsolutePath().hashCode();
   }

   @Override
   public String toString() {
      return getAbsolutePath();
   }
}
