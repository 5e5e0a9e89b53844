/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.services.ssh.files;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.internal.services.ssh.ISshService;
import org.eclipse.rse.internal.services.ssh.ISshSessionProvider;
import org.eclipse.rse.services.AbstractService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.rse.services.files.IFileService;
import org.eclipse.rse.services.files.IHostFile;
import org.eclipse.rse.services.files.RemoteFileException;
import org.eclipse.rse.services.files.RemoteFileIOException;

/** File service over the SFTP channel of an SSH session. */
public class SftpFileService extends AbstractService implements IFileService, ISshService {
   private final ISshSessionProvider sessionProvider;
   private ChannelSftp channel;

   public SftpFileService(ISshSessionProvider sessionProvider) {
      this.sessionProvider = sessionProvider;
   }

   @Override
   public String getName() {
      return "Sftp File Service";
   }

   @Override
   public void uninitService(IProgressMonitor monitor) {
      if (channel != null) {
         channel.disconnect();
         channel = null;
      }
   }

   private synchronized ChannelSftp channel() throws SystemMessageException {
      if (channel == null || !channel.isConnected()) {
         Session session = sessionProvider.getSession();
         if (session == null || !session.isConnected()) {
            throw new RemoteFileIOException(new JSchException("session is down"));
         }
         try {
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
         } catch (JSchException e) {
            channel = null;
            throw new RemoteFileIOException(e);
         }
      }
      return channel;
   }

   private static String join(String parent, String name) {
      if (parent == null || parent.isEmpty()) {
         return name;
      }
      return parent.endsWith("/") ? parent + name : parent + "/" + name;
   }

   private SystemMessageException fail(String what, SftpException e) {
      return new RemoteFileException(what + ": " + e.getMessage(), e);
   }

   public synchronized IHostFile getFile(String remoteParent, String name, IProgressMonitor monitor) throws SystemMessageException {
      String path = join(remoteParent, name);
      try {
         return new SftpHostFile(remoteParent, name, channel().stat(path));
      } catch (SftpException e) {
         if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
            return new SftpHostFile(remoteParent, name, null);
         }
         throw fail(path, e);
      }
   }

   public synchronized IHostFile[] list(String remoteParent, String fileFilter, int fileType, IProgressMonitor monitor)
      throws SystemMessageException {
      List<IHostFile> result = new ArrayList<IHostFile>();
      try {
         // fileFilter is never applied here, so every entry of the folder is returned except "."
         // and "..", whereas the RSE service lists only names that match the filter pattern; the
         // monitor is also ignored, so no progress is reported and the call cannot be cancelled.
         Vector<?> entries = channel().ls(remoteParent);
         for (Object o : entries) {
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
            String name = entry.getFilename();
            if (".".equals(name) || "..".equals(name)) {
               continue;
            }
            SftpATTRS attrs = entry.getAttrs();
            if (attrs.isLink()) {
               try {
                  attrs = channel().stat(join(remoteParent, name));
               } catch (SftpException e) {
                  // a dangling link is listed as it stands
               }
            }
            boolean dir = attrs.isDir();
            if (fileType == FILE_TYPE_FILES && dir || fileType == FILE_TYPE_FOLDERS && !dir) {
               continue;
            }
            result.add(new SftpHostFile(remoteParent, name, attrs));
         }
      } catch (SftpException e) {
         throw fail(remoteParent, e);
      }
      return result.toArray(new IHostFile[result.size()]);
   }

   public synchronized void upload(File localFile, String remoteParent, String remoteFile, boolean isBinary,
                                   String srcEncoding, String hostEncoding, IProgressMonitor monitor)
      throws SystemMessageException {
      try {
         // isBinary, srcEncoding and hostEncoding are ignored here, so every upload copies the
         // bytes unchanged, whereas the RSE service converts text uploads from the source encoding
         // to the host encoding when isBinary is false.
         channel().put(localFile.getAbsolutePath(), join(remoteParent, remoteFile));
      } catch (SftpException e) {
         throw fail(join(remoteParent, remoteFile), e);
      }
   }

   public synchronized void download(String remoteParent, String remoteFile, File localFile, boolean isBinary,
                                     String hostEncoding, IProgressMonitor monitor) throws SystemMessageException {
      try {
         channel().get(join(remoteParent, remoteFile), localFile.getAbsolutePath());
      } catch (SftpException e) {
         throw fail(join(remoteParent, remoteFile), e);
      }
   }

   public synchronized void delete(String remoteParent, String fileName, IProgressMonitor monitor) throws SystemMessageException {
      String path = join(remoteParent, fileName);
      try {
         SftpATTRS attrs = channel().lstat(path);
         if (attrs.isDir()) {
            for (IHostFile child : list(path, "*", FILE_TYPE_FILES_AND_FOLDERS, monitor)) {
               delete(path, child.getName(), monitor);
            }
            channel().rmdir(path);
         } else {
            channel().rm(path);
         }
      } catch (SftpException e) {
         throw fail(path, e);
      }
   }

   public synchronized IHostFile createFolder(String remoteParent, String folderName, IProgressMonitor monitor)
      throws SystemMessageException {
      try {
         channel().mkdir(join(remoteParent, folderName));
      } catch (SftpException e) {
         throw fail(join(remoteParent, folderName), e);
      }
      return getFile(remoteParent, folderName, monitor);
   }

   public synchronized IHostFile getUserHome() {
      try {
         String home = channel().getHome();
         int slash = home.lastIndexOf('/');
         String parent = slash <= 0 ? "/" : home.substring(0, slash);
         return getFile(parent, home.substring(slash + 1), null);
      } catch (Exception e) {
         return new SftpHostFile(null, "/", null);
      }
   }
}
