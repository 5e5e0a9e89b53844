/*
 * Implements the remote file operations of the vIDE system types with shell commands and scp. Each
 * operation asks the session provider for the current SSH session and opens a new VMWBFileChannel
 * over it. getFile stats a path, list parses ls -l entries, delete and createFolder run rm -rf and
 * mkdir, and upload and download use scp. Results come back as HostFile snapshots, built from stat
 * attributes or from an ls line. A missing or disconnected session throws RemoteFileIOException,
 * which passes through unchanged. Other failures are wrapped as RemoteFileException or
 * RemoteFileIOException.
 */
package com.vmware.vide.rse.service;

import com.jcraft.jsch.Session;
import com.vmware.vide.target.api.impl.FileAttributes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.internal.services.ssh.ISshService;
import org.eclipse.rse.internal.services.ssh.ISshSessionProvider;
import org.eclipse.rse.services.AbstractService;
import org.eclipse.rse.services.clientserver.PathUtility;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.rse.services.files.IFileService;
import org.eclipse.rse.services.files.IHostFile;
import org.eclipse.rse.services.files.RemoteFileException;
import org.eclipse.rse.services.files.RemoteFileIOException;

/**
 * File service of the vIDE system types: ls -l, stat -t, mkdir and rm through exec channels and
 * scp, all over the connector's SSH session (VMWBFileChannel).
 */
public class vIDEFileService extends AbstractService implements IFileService, ISshService {

   /**
    * What one ls -l line says about a file.
    */
   public static class MinFileATTR {
      final boolean isDir;
      final boolean isLink;
      final long mtime;
      final long size;
      /**
       * The ls -l mode string such as "drwxr-xr-x". Index 1 is the owner's read bit and index 2
       * the owner's write bit.
       */
      final String perms;
      final String uid;
      final String gid;

      public MinFileATTR(boolean isDir, boolean isLink, long mtime, long size, String perms, String uid, String gid) {
         this.isDir = isDir;
         this.isLink = isLink;
         this.mtime = mtime;
         this.size = size;
         this.perms = perms;
         this.uid = uid;
         this.gid = gid;
      }
   }

   /**
    * Queried on every operation, so a reconnected session is picked up without rebuilding the
    * service.
    */
   private final ISshSessionProvider sessionProvider;

   public vIDEFileService(ISshSessionProvider sessionProvider) {
      this.sessionProvider = sessionProvider;
   }

   @Override
   public String getName() {
      return "vIDE File Service";
   }

   private VMWBFileChannel channel() throws SystemMessageException {
      Session session = sessionProvider.getSession();
      // Fails before any command runs. Callers catch SystemMessageException first so this error is
      // not wrapped a second time.
      if (session == null || !session.isConnected()) {
         throw new RemoteFileIOException(new Exception("Not connected"));
      }
      return new VMWBFileChannel(session);
   }

   /**
    * Joins a parent and a name, e.g. (null, "a") gives "a", ("/", "etc") gives "/etc", and
    * ("/home", "u") gives "/home/u".
    */
   private static String join(String parent, String name) {
      if (parent == null || parent.isEmpty()) {
         return name;
      }
      return parent.endsWith("/") ? parent + name : parent + "/" + name;
   }

   private static RemoteFileException fail(String path, Exception e) {
      // The message reads "path: cause", e.g. "/tmp/x: No such file".
      return new RemoteFileException(path + ": " + e.getMessage(), e);
   }

   public IHostFile getFile(String remoteParent, String name, IProgressMonitor monitor) throws SystemMessageException {
      String path = join(remoteParent, name);
      // Opened outside the try, so a missing connection still throws instead of reporting a
      // non-existent file.
      VMWBFileChannel channel = channel();
      try {
         // A failed stat yields a HostFile whose exists, isFile and isDirectory are all false.
         return new HostFile(remoteParent, name, channel.stat(path));
      } catch (Exception e) {
         // stat fails for a file that does not exist
         return new HostFile(remoteParent, name, (FileAttributes) null);
      }
   }

   public IHostFile[] list(String remoteParent, String fileFilter, int fileType, IProgressMonitor monitor)
      throws SystemMessageException {
      List<IHostFile> result = new ArrayList<IHostFile>();
      try {
         for (Object o : channel().list(remoteParent)) {
            VMWBLSEntry entry = (VMWBLSEntry) o;
            MinFileATTR attr = entry.getFileAttr();
            String name = entry.getFilename();
            // Symbolic links are listed as "name -> target", so only the part before the first "
            // -> " is kept, e.g. "lib -> /usr/lib" becomes "lib".
            if (attr.isLink && name.contains(" -> ")) {
               name = name.substring(0, name.indexOf(" -> "));
            }
            // && binds tighter than ||. Folders are skipped when only files are wanted, and
            // non-folders when only folders are wanted. Any other fileType keeps every entry.
            if (fileType == FILE_TYPE_FILES && attr.isDir || fileType == FILE_TYPE_FOLDERS && !attr.isDir) {
               continue;
            }
            result.add(new HostFile(remoteParent, name, attr));
         }
      } catch (SystemMessageException e) {
         throw e;
      } catch (Exception e) {
         throw fail(remoteParent, e);
      }
      return result.toArray(new IHostFile[result.size()]);
   }

   public void upload(File localFile, String remoteParent, String remoteFile, boolean isBinary, String srcEncoding,
                      String hostEncoding, IProgressMonitor monitor) throws SystemMessageException {
      try {
         channel().ScpTo(localFile.getAbsolutePath(), join(remoteParent, remoteFile), null);
      } catch (SystemMessageException e) {
         throw e;
      } catch (Exception e) {
         throw new RemoteFileIOException(e);
      }
   }

   public void download(String remoteParent, String remoteFile, File localFile, boolean isBinary, String hostEncoding,
                        IProgressMonitor monitor) throws SystemMessageException {
      try {
         channel().ScpFrom(join(remoteParent, remoteFile), localFile.getAbsolutePath(), null);
      } catch (SystemMessageException e) {
         throw e;
      } catch (Exception e) {
         throw new RemoteFileIOException(e);
      }
   }

   public void delete(String remoteParent, String fileName, IProgressMonitor monitor) throws SystemMessageException {
      String path = join(remoteParent, fileName);
      try {
         // The quoted path keeps spaces and shell characters intact. rm -rf removes directories
         // recursively and does not complain about a missing path.
         channel().runCommand("rm -rf " + PathUtility.enQuoteUnix(path), monitor);
      } catch (SystemMessageException e) {
         throw e;
      } catch (Exception e) {
         throw fail(path, e);
      }
   }

   public IHostFile createFolder(String remoteParent, String folderName, IProgressMonitor monitor) throws SystemMessageException {
      String path = join(remoteParent, folderName);
      try {
         // Plain mkdir creates no missing parents, so the parent must already exist.
         channel().runCommand("mkdir " + PathUtility.enQuoteUnix(path), monitor);
      } catch (SystemMessageException e) {
         throw e;
      } catch (Exception e) {
         throw fail(path, e);
      }
      // Stats the new folder so the returned file reflects what the server now holds.
      return getFile(remoteParent, folderName, monitor);
   }

   public IHostFile getUserHome() {
      try {
         String home = channel().pwd();
         int slash = home.lastIndexOf('/');
         // "/home/user" gives parent "/home" and name "user", while "/root" has its slash at index
         // 0 and gives parent "/" and name "root".
         String parent = slash <= 0 ? "/" : home.substring(0, slash);
         // Output with no slash, or "/" itself, maps to the root file "/" with a null parent.
         return slash < 0 || home.equals("/") ? getFile(null, "/", null) : getFile(parent, home.substring(slash + 1), null);
      } catch (Exception e) {
         // Any failure, including a lost connection, yields a non-existent root entry instead of
         // an exception.
         return new HostFile(null, "/", (FileAttributes) null);
      }
   }

   /**
    * A remote file described by stat -t (FileAttributes) or by an ls -l line (MinFileATTR).
    */
   private static class HostFile implements IHostFile {
      private final String parent;
      private final String name;
      private final boolean exists;
      private final boolean dir;
      private final long size;
      private final long mtime;
      private final boolean readable;
      private final boolean writable;

      /**
       * A null attr means stat failed, so every flag is false and the size and time are 0.
       */
      HostFile(String parent, String name, FileAttributes attr) {
         this.parent = parent;
         this.name = name;
         exists = attr != null;
         dir = exists && attr.isDir();
         size = exists ? attr.getSize() : 0;
         mtime = exists ? attr.getModifiedTime() : 0;
         readable = exists && attr.isReadable();
         writable = exists && attr.isWriteable();
      }

      HostFile(String parent, String name, MinFileATTR attr) {
         this.parent = parent;
         this.name = name;
         // An ls line only lists files that exist, so exists is always true here.
         exists = true;
         dir = attr.isDir;
         size = attr.size;
         mtime = attr.mtime;
         // Reads the owner bits only, e.g. "-rw-r--r--" is readable and writable and "-r--r--r--"
         // only readable. A short mode string gives false.
         readable = attr.perms.length() > 1 && attr.perms.charAt(1) == 'r';
         writable = attr.perms.length() > 2 && attr.perms.charAt(2) == 'w';
      }

      public String getName() {
         return name;
      }

      public String getParentPath() {
         return parent;
      }

      public String getAbsolutePath() {
         // For the root entry, a null parent and the name "/" give "/".
         return join(parent, name);
      }

      public boolean isDirectory() {
         return dir;
      }

      public boolean isFile() {
         // A non-existent entry is neither a file nor a directory.
         return exists && !dir;
      }

      public boolean isRoot() {
         // True for any entry built with a null parent, as getUserHome does for "/".
         return parent == null;
      }

      public boolean exists() {
         return exists;
      }

      public long getModifiedDate() {
         return mtime;
      }

      public long getSize() {
         return size;
      }

      public boolean canRead() {
         return readable;
      }

      public boolean canWrite() {
         return writable;
      }
   }
}
