/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.subsystems.files.core.servicesubsystem;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.SubSystem;
import org.eclipse.rse.services.clientserver.messages.SystemMessage;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.rse.services.files.IFileService;
import org.eclipse.rse.services.files.IHostFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.eclipse.rse.subsystems.files.core.subsystems.RemoteFile;

/** A file subsystem over a file service. Filter strings are folder paths ("~" is the home folder). */
public class FileServiceSubSystem extends SubSystem implements IRemoteFileSubSystem {
   private final IFileService fileService;

   public FileServiceSubSystem(IHost host, IConnectorService connectorService, IFileService fileService) {
      super(host, connectorService);
      this.fileService = fileService;
   }

   public IFileService getFileService() {
      return fileService;
   }

   @Override
   public void initializeSubSystem(IProgressMonitor monitor) throws SystemMessageException {
      fileService.initService(monitor);
   }

   @Override
   public void uninitializeSubSystem(IProgressMonitor monitor) {
      fileService.uninitService(monitor);
   }

   /**
    * Fixed to UTF-8 in this stub, whatever the host is; RSE's FileServiceSubSystem instead takes
    * the encoding from the host's settings or its file service.
    */
   public String getRemoteEncoding() {
      return "UTF-8";
   }

   private void ensureConnected(IProgressMonitor monitor) throws SystemMessageException {
      if (!isConnected()) {
         try {
            connect(monitor == null ? new NullProgressMonitor() : monitor, false);
         } catch (SystemMessageException e) {
            throw e;
         } catch (Exception e) {
            String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            throw new SystemMessageException(new SystemMessage("Cannot connect to " + _host.getHostName(), msg), e);
         }
      }
   }

   private RemoteFile wrap(IHostFile file) {
      return new RemoteFile(this, file);
   }

   public IRemoteFile getRemoteFileObject(String path, IProgressMonitor monitor) throws SystemMessageException {
      ensureConnected(monitor);
      if ("~".equals(path)) {
         return wrap(fileService.getUserHome());
      }
      String p = path.replace('\\', '/');
      while (p.length() > 1 && p.endsWith("/")) {
         p = p.substring(0, p.length() - 1);
      }
      int slash = p.lastIndexOf('/');
      if (slash < 0) {
         return getRemoteFileObject(fileService.getUserHome(), p, monitor);
      }
      if (p.equals("/")) {
         return wrap(fileService.getFile(null, "/", monitor));
      }
      String parent = slash == 0 ? "/" : p.substring(0, slash);
      return wrap(fileService.getFile(parent, p.substring(slash + 1), monitor));
   }

   private IRemoteFile getRemoteFileObject(IHostFile parent, String child, IProgressMonitor monitor) throws SystemMessageException {
      return wrap(fileService.getFile(parent.getAbsolutePath(), child, monitor));
   }

   public IRemoteFile getRemoteFileObject(IRemoteFile parent, String child, IProgressMonitor monitor) throws SystemMessageException {
      ensureConnected(monitor);
      return wrap(fileService.getFile(parent.getAbsolutePath(), child, monitor));
   }

   public IRemoteFile[] list(IRemoteFile folder, IProgressMonitor monitor) throws SystemMessageException {
      ensureConnected(monitor);
      IHostFile[] files = fileService.list(folder.getAbsolutePath(), "*", IFileService.FILE_TYPE_FILES_AND_FOLDERS, monitor);
      IRemoteFile[] result = new IRemoteFile[files.length];
      for (int i = 0; i < files.length; i++) {
         result[i] = wrap(files[i]);
      }
      return result;
   }

   public IRemoteFile getParentFolder(IRemoteFile file, IProgressMonitor monitor) {
      if (file.getParentPath() == null) {
         return null;
      }
      try {
         return getRemoteFileObject(file.getParentPath(), monitor);
      } catch (SystemMessageException e) {
         return null;
      }
   }

   public void download(IRemoteFile file, String localPath, String encoding, IProgressMonitor monitor) throws SystemMessageException {
      ensureConnected(monitor);
      fileService.download(file.getParentPath(), file.getName(), new File(localPath), true, encoding, monitor);
   }

   public void upload(String localPath, IRemoteFile destination, String encoding, IProgressMonitor monitor) throws SystemMessageException {
      ensureConnected(monitor);
      fileService.upload(new File(localPath), destination.getParentPath(), destination.getName(), true, encoding,
                         getRemoteEncoding(), monitor);
   }

   public boolean delete(IRemoteFile file, IProgressMonitor monitor) throws SystemMessageException {
      ensureConnected(monitor);
      fileService.delete(file.getParentPath(), file.getName(), monitor);
      return true;
   }

   public IRemoteFile createFolder(IRemoteFile folder, IProgressMonitor monitor) throws SystemMessageException {
      ensureConnected(monitor);
      return wrap(fileService.createFolder(folder.getParentPath(), folder.getName(), monitor));
   }

   public IRemoteFile createFolders(IRemoteFile folder, IProgressMonitor monitor) throws SystemMessageException {
      ensureConnected(monitor);
      if (folder.getParentPath() != null) {
         IRemoteFile parent = getRemoteFileObject(folder.getParentPath(), monitor);
         if (!parent.exists()) {
            createFolders(parent, monitor);
         }
      }
      return createFolder(folder, monitor);
   }

   /**
    * The whole filter string is taken as one folder or file path, so a name pattern in it is not
    * applied; RSE parses file filter strings that can carry a file name pattern and file-or-folder
    * options.
    */
   @Override
   protected Object[] internalResolveFilterString(String filterString, IProgressMonitor monitor) throws Exception {
      IRemoteFile folder = getRemoteFileObject(filterString, monitor);
      return folder.isDirectory() ? list(folder, monitor) : new Object[] { folder };
   }
}
