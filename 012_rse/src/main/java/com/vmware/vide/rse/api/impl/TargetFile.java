/*
 * Adapts one RSE remote file to ITargetFile. Queries such as exists, length or canRead read the
 * wrapped IRemoteFile. Delete, parent lookup, listing and folder creation go through the file
 * subsystem, which is resolved once from the target's host when the object is built. The wrapped
 * file is the only field that changes: mkdir and mkdirs replace it with the folder object the
 * subsystem returns, so later queries describe the created folder.
 */
package com.vmware.vide.rse.api.impl;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetFile;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;

public class TargetFile implements ITargetFile {

   private final Target target;
   private final IHost host;
   private final IRemoteFileSubSystem subSystem;
   /**
    * Not final, because mkdir and mkdirs put the created folder in its place.
    */
   private IRemoteFile remoteFile;
   
   public TargetFile(Target target, IRemoteFile remoteFile) {
      this.target = target;
      this.remoteFile = remoteFile;
      host = target.getHost();
      subSystem = RemoteFileUtility.getFileSubSystem(host);
   }
   
   public boolean canRead() {
      return remoteFile.canRead();
   }

   public boolean canWrite() {
      return remoteFile.canWrite();
   }

   public void delete(IProgressMonitor monitor) throws Exception {
      subSystem.delete(remoteFile, monitor);
   }

   public boolean exists() {
      return remoteFile.exists();
   }

   public String getAbsolutePath() {
      return remoteFile.getAbsolutePath();
   }

   public String getCanonicalPath() {
      return remoteFile.getCanonicalPath();
   }

   public ITarget getTarget() {
      return target;
   }

   public String getParent() {
      return remoteFile.getParentPath();
   }

   /**
    * Returns null if the subsystem finds no parent, as for a root folder.
    */
   public ITargetFile getParentTargetFile(IProgressMonitor monitor) {
      IRemoteFile parent = subSystem.getParentFolder(remoteFile, monitor);
      if (parent == null) {
         return null;
      }
      return new TargetFile(target, parent);
   }

   public boolean isDirectory() {
      return remoteFile.isDirectory();
   }

   public boolean isFile() {
      return remoteFile.isFile();
   }

   public long lastModified() {
      return remoteFile.getLastModified();
   }

   public long length() {
      return remoteFile.getLength();
   }

   /**
    * Returns only the child names, in the order the subsystem lists them. listFiles below wraps
    * the same children as TargetFile objects on this target.
    */
   public String[] list(IProgressMonitor monitor) throws Exception {
      IRemoteFile[] files = subSystem.list(remoteFile, monitor);
      List<String> results = new ArrayList<String>();
      for (IRemoteFile file : files) {
         results.add(file.getName());
      }
      return results.toArray(new String[results.size()]);
   }

   public ITargetFile[] listFiles(IProgressMonitor monitor) throws Exception {
      IRemoteFile[] files = subSystem.list(remoteFile, monitor);
      List<ITargetFile> results = new ArrayList<ITargetFile>();
      for (IRemoteFile file : files) {
         results.add(new TargetFile(target, file));
      }
      return results.toArray(new ITargetFile[results.size()]);
   }

   /**
    * Returns false without creating anything when the path already exists, and also when the
    * subsystem returns null. Returns true only after remoteFile has been replaced.
    */
   public boolean mkdir(IProgressMonitor monitor) throws Exception {
      if (exists()) {
         return false;
      }
      IRemoteFile result = subSystem.createFolder(remoteFile, monitor);
      if (result == null) {
         return false;
      }
      remoteFile = result;
      return true;
   }

   /**
    * Same contract as mkdir, but it uses the subsystem's createFolders, which in RSE also creates
    * missing parent folders.
    */
   public boolean mkdirs(IProgressMonitor monitor) throws Exception {
      if (exists()) {
         return false;
      }
      IRemoteFile result = subSystem.createFolders(remoteFile, monitor);
      if (result == null) {
         return false;
      }
      remoteFile = result;
      return true;
   }
   
}
