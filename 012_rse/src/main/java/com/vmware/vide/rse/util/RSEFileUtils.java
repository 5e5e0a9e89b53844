/*
 * Reads and writes remote files over RSE through the local copy kept by an editable remote file.
 * Reading reuses that copy only when isFileInCache finds its stored properties still match a
 * freshly fetched remote file; otherwise it downloads the file. Writing saves the text to the same
 * local path in the remote file's encoding and then uploads it. The class holds no state and
 * cannot be instantiated.
 */
package com.vmware.vide.rse.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.files.ui.resources.SystemEditableRemoteFile;
import org.eclipse.rse.internal.files.ui.resources.SystemRemoteEditManager;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.rse.subsystems.files.core.SystemIFileProperties;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.eclipse.rse.ui.view.ISystemEditableRemoteObject;

public class RSEFileUtils {

   private RSEFileUtils() {
   }

   /**
    * Resolves the host's file subsystem, the remote file and its editable wrapper, then hands off
    * to getRemoteFileContents. The result is therefore null when the download fails.
    */
   public static String readFile(IHost host, String file) throws Exception {
      IRemoteFileSubSystem remoteHostFileSystem = RemoteFileUtility
            .getFileSubSystem(host);
      IRemoteFile remoteFile = remoteHostFileSystem.getRemoteFileObject(file,
            new NullProgressMonitor());
      SystemEditableRemoteFile editableRemoteFile = SystemRemoteEditManager
            .getEditableRemoteObject(remoteFile, null);
      return getRemoteFileContents(remoteFile, editableRemoteFile);
   }

   public static void writeFile(IHost host, String file, String content)
         throws SystemMessageException, IOException {
      IRemoteFileSubSystem remoteHostFileSystem = RemoteFileUtility
            .getFileSubSystem(host);
      IRemoteFile remoteFile = remoteHostFileSystem.getRemoteFileObject(file,
            new NullProgressMonitor());
      SystemEditableRemoteFile editableRemoteFile = SystemRemoteEditManager
            .getEditableRemoteObject(remoteFile, null);
      String encoding = remoteFile.getEncoding();
      // The content overwrites the editable's local copy, which then becomes the upload source.
      // Both the write and the upload use the remote file's encoding.
      File tempFile = new File(editableRemoteFile.getLocalPath());
      FileUtils.writeStringToFile(tempFile, content, encoding);
      uploadRemoteFile(remoteHostFileSystem, tempFile.getPath(), remoteFile,
            encoding, new NullProgressMonitor());
   }

   /**
    * Detects if an editable remote object exists in the cache.<br/>
    * The following computations are used for this purpose :<br/>
    * 1. Dirty flag <br/>
    * 2. Encoding <br/>
    * 3. timestamp <br/>
    * 4. Read/Write privileges <br/>
    * 
    * @param editable
    * @param remoteFile
    * @return boolean value indicating if the local file is present in the cache
    */
   public static boolean isFileInCache(ISystemEditableRemoteObject editable,
         IRemoteFile remoteFile) throws Exception {
      IFile file = (IFile) editable.getLocalResource();
      SystemIFileProperties properties = new SystemIFileProperties(file);
      // If the local copy does not exist, nothing is cached, so the method falls through to false.
      boolean newFile = !file.exists();
      if (!newFile && file.exists()) {
         // Marking the remote object stale and fetching it again makes the timestamp, encoding and
         // write checks compare against the host's current state instead of an earlier object.
         remoteFile.markStale(true);
         IRemoteFileSubSystem subsystem = remoteFile
               .getParentRemoteFileSubSystem();
         remoteFile = subsystem.getRemoteFileObject(
               remoteFile.getAbsolutePath(), new NullProgressMonitor());
         boolean dirty = properties.getDirty();
         boolean encodingChanged = hasEncodingChanged(properties, remoteFile);
         boolean timestampChanged = hasTimestampChanged(properties, remoteFile);
         boolean isReadOnly = isReadOnly(properties, remoteFile);
         // All four checks must pass. For example, a stored timestamp of 1000 against a remote
         // 1200 makes timestampChanged true and the result false, which sends
         // getRemoteFileContents to download.
         if (!dirty && !encodingChanged && !timestampChanged && isReadOnly) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private static boolean hasEncodingChanged(SystemIFileProperties properties,
         IRemoteFile remoteFile) {
      String remoteEncoding = remoteFile.getEncoding();
      String storedEncoding = properties.getEncoding();
      // A missing stored encoding counts as changed, so a copy with no recorded encoding is never
      // reused.
      if (storedEncoding != null && remoteEncoding.equals(storedEncoding)) {
         return false;
      } else {
         return true;
      }

   }

   private static boolean hasTimestampChanged(SystemIFileProperties properties,
         IRemoteFile remoteFile) {
      long storedModifiedStamp = properties.getRemoteFileTimeStamp();
      long remoteModifiedStamp = remoteFile.getLastModified();

      // Any difference counts, whether the remote stamp is newer or older.
      if (storedModifiedStamp != remoteModifiedStamp) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isReadOnly(SystemIFileProperties properties,
         IRemoteFile remoteFile) {
      boolean usedReadOnly = properties.getReadOnly();
      boolean isReadOnly = !remoteFile.canWrite();
      // Returns true when the stored read-only flag agrees with the remote file's writability. For
      // example, stored false and a writable remote file give true.
      if (usedReadOnly == isReadOnly) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Uploads a file to the remote host
    * 
    * @param fs the IRemoteFileSubSystem
    * @param tempFilePath local path of the file
    * @param remoteFile IRemoteFile
    * @param encoding encoding type
    * @param monitor IProgressMonitor
    * @throws SystemMessageException
    */
   public static void uploadRemoteFile(IRemoteFileSubSystem fs,
         String tempFilePath, IRemoteFile remoteFile, String encoding,
         IProgressMonitor monitor) throws SystemMessageException {
      fs.upload(tempFilePath, remoteFile, encoding, null);
   }

   public static String getRemoteFileContents(IRemoteFile remoteFile,
         SystemEditableRemoteFile editableRemoteFile) throws Exception {
      String content = null;
      // The cached branch reads the workspace file and closes its stream in finally. Both branches
      // decode with the platform default charset. If the download returns false, content stays
      // null.
      if (isFileInCache(editableRemoteFile, remoteFile)) {
         IFile cachedFile = (IFile) editableRemoteFile.getLocalResource();
         InputStream is = cachedFile.getContents();
         try {
            content = IOUtils.toString(is);
         } finally {
            is.close();
         }
      } else if (editableRemoteFile.download(new NullProgressMonitor())) {
         File file = new File(editableRemoteFile.getLocalPath());
         content = FileUtils.readFileToString(file);
      }
      return content;
   }
}
