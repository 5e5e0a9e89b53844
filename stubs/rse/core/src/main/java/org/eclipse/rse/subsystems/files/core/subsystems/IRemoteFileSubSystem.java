/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.subsystems.files.core.subsystems;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/** File access to a host; the calls connect the subsystem first when needed. */
public interface IRemoteFileSubSystem extends ISubSystem {
   /** The file at an absolute path; a missing file comes back with exists() false. */
   IRemoteFile getRemoteFileObject(String path, IProgressMonitor monitor) throws SystemMessageException;

   IRemoteFile getRemoteFileObject(IRemoteFile parent, String child, IProgressMonitor monitor) throws SystemMessageException;

   IRemoteFile[] list(IRemoteFile folder, IProgressMonitor monitor) throws SystemMessageException;

   /** The parent folder, or null for a root or on failure. */
   IRemoteFile getParentFolder(IRemoteFile file, IProgressMonitor monitor);

   void download(IRemoteFile file, String localPath, String encoding, IProgressMonitor monitor) throws SystemMessageException;

   void upload(String localPath, IRemoteFile destination, String encoding, IProgressMonitor monitor) throws SystemMessageException;

   boolean delete(IRemoteFile file, IProgressMonitor monitor) throws SystemMessageException;

   IRemoteFile createFolder(IRemoteFile folder, IProgressMonitor monitor) throws SystemMessageException;

   /** Creates the folder and any missing parent. */
   IRemoteFile createFolders(IRemoteFile folder, IProgressMonitor monitor) throws SystemMessageException;

   /** The character encoding of text files on the host. */
   String getRemoteEncoding();
}
