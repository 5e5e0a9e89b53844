/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.importexport.files;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;

/** A java.io.File view of a remote file. */
public class UniFilePlus extends File {
   private static final long serialVersionUID = 1L;
   public final transient IRemoteFile remoteFile;

   public UniFilePlus(IRemoteFile remoteFile) {
      super(remoteFile.getAbsolutePath());
      this.remoteFile = remoteFile;
   }

   public IRemoteFile getRemoteFile() {
      return remoteFile;
   }

   private IRemoteFileSubSystem subSystem() {
      return remoteFile.getParentRemoteFileSubSystem();
   }

   @Override
   public String getName() {
      return remoteFile.getName();
   }

   @Override
   public String getAbsolutePath() {
      return remoteFile.getAbsolutePath();
   }

   @Override
   public String getPath() {
      return remoteFile.getAbsolutePath();
   }

   @Override
   public String getParent() {
      return remoteFile.getParentPath();
   }

   @Override
   public boolean exists() {
      return remoteFile.exists();
   }

   @Override
   public boolean isDirectory() {
      return remoteFile.isDirectory();
   }

   @Override
   public boolean isFile() {
      return remoteFile.isFile();
   }

   @Override
   public boolean canRead() {
      return remoteFile.canRead();
   }

   @Override
   public boolean canWrite() {
      return remoteFile.canWrite();
   }

   @Override
   public long length() {
      return remoteFile.getLength();
   }

   @Override
   public long lastModified() {
      return remoteFile.getLastModified();
   }

   @Override
   public boolean mkdir() {
      try {
         return subSystem().createFolder(remoteFile, new NullProgressMonitor()) != null;
      } catch (Exception e) {
         return false;
      }
   }

   @Override
   public boolean mkdirs() {
      try {
         return subSystem().createFolders(remoteFile, new NullProgressMonitor()) != null;
      } catch (Exception e) {
         return false;
      }
   }

   @Override
   public boolean delete() {
      try {
         return subSystem().delete(remoteFile, new NullProgressMonitor());
      } catch (Exception e) {
         return false;
      }
   }

   @Override
   public String[] list() {
      try {
         IRemoteFile[] files = subSystem().list(remoteFile, new NullProgressMonitor());
         String[] names = new String[files.length];
         for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
         }
         return names;
      } catch (Exception e) {
         return null;
      }
   }
}
