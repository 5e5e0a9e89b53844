/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.services.files;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.services.IService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/** File access on a remote host. Paths are the host's absolute paths. */
public interface IFileService extends IService {
   int FILE_TYPE_FILES_AND_FOLDERS = 0;
   int FILE_TYPE_FILES = 1;
   int FILE_TYPE_FOLDERS = 2;

   /** The file named name in remoteParent; a file that does not exist is returned with exists() false. */
   IHostFile getFile(String remoteParent, String name, IProgressMonitor monitor) throws SystemMessageException;

   IHostFile[] list(String remoteParent, String fileFilter, int fileType, IProgressMonitor monitor) throws SystemMessageException;

   void upload(File localFile, String remoteParent, String remoteFile, boolean isBinary, String srcEncoding,
               String hostEncoding, IProgressMonitor monitor) throws SystemMessageException;

   void download(String remoteParent, String remoteFile, File localFile, boolean isBinary, String hostEncoding,
                 IProgressMonitor monitor) throws SystemMessageException;

   /** Deletes a file, or a folder with everything in it. */
   void delete(String remoteParent, String fileName, IProgressMonitor monitor) throws SystemMessageException;

   IHostFile createFolder(String remoteParent, String folderName, IProgressMonitor monitor) throws SystemMessageException;

   /** The user's home folder on the host. */
   IHostFile getUserHome();
}
