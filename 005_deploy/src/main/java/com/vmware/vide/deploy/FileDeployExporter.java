/*
 * Creates folders and uploads workspace files to a deploy destination given as a string. A
 * destination without a colon is treated as a plain path with no target. Otherwise the part before
 * the colon names a target, which is looked up once in the constructor. extractPath drops the
 * target prefix from each path before it is handed to the utility or upload call.
 */
package com.vmware.vide.deploy;

import com.vmware.vide.target.api.ITarget;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.rse.services.clientserver.messages.SystemMessage;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.rse.services.files.RemoteFileException;

public class FileDeployExporter {
   
   private boolean noTarget = false;
   private ITarget target = null;
   
   /**
    * When no target by that name is found, only a message is printed and target stays null.
    */
   public FileDeployExporter(String targetPath) {
      if (targetPath.indexOf(":") == -1) {
         noTarget = true;
      } else {
          ITarget t = FileDeployUtilities.getTargetByName(targetPath);
          if (t != null) {
             target = t;
          }
          if (target == null) {
             System.err.println("Specified target " + targetPath + " is not found in the target list.");
          }
      }
   }
   
   /**
    * Local paths go to the utility unchanged; for a target the name is put back in front as
    * "name:folder". A failure is printed, not thrown.
    */
   public void createFolder(IPath path) {
      String folderName = extractPath(path);
      File file = FileDeployUtilities.getFolderOrCreate(noTarget ? folderName : target.getName() + ":" + folderName);
      if (file == null || !file.exists()) {
         System.err.println("Failed to create the directory " + path.toString());
      }
   }
   
   /**
    * Uploads the file from its local file-system location into the parent folder of targetPath, so
    * "host:/opt/app/a.bin" goes to "/opt/app". Every failure reaches the caller as a CoreException
    * or an IOException.
    */
   public void write(IFile file, IPath targetPath) throws CoreException, IOException {
      String folderName = extractPath(targetPath.removeLastSegments(1));
      
      File sourceFile = new File(file.getLocation().toOSString());
      
      try {
         target.uploadFile(sourceFile, folderName, null);
      } catch (RemoteFileException e) {
         // An IOException inside the remote exception is rethrown unchanged. A SecurityException
         // inside it keeps only its message.
         Exception ex = e.getRemoteException();
         if (ex != null) {
            if (ex instanceof SecurityException) {
               throw new IOException(((SecurityException)ex).getMessage());
            } else if (ex instanceof IOException) {
               throw (IOException)ex;
            }
         }
         throw new IOException(e.getMessage());
      } catch (SystemMessageException e) {
         // Prefers the more detailed level-two text, then the level-one text, and falls back to
         // the exception's own message when both are empty.
         SystemMessage sysmsg = e.getSystemMessage();
         if (sysmsg != null) {
            String msg = sysmsg.getLevelTwoText();
            if (msg != null && !msg.isEmpty()) {
               throw new IOException(msg);
            }
            msg = sysmsg.getLevelOneText();
            if (msg != null && !msg.isEmpty()) {
               throw new IOException(msg);
            }
         }
         throw new IOException(e.getMessage());
      } catch (CoreException e) {
         throw e;
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException(e.getMessage());
      }
   }
   
   /**
    * When the only segment ends with a colon, the path is the target's root and "/" is returned.
    * Otherwise everything after the first colon in the string form is kept, so "host:/opt/app"
    * gives "/opt/app".
    */
   private String extractPath(IPath path) {
      if (noTarget) {
         return path.toString();
      }
      if (path.segmentCount() == 1 && path.segment(0).endsWith(":")) {
         return "/";
      }
      String pathName = path.toString();
      return pathName.substring(pathName.indexOf(":")+1, pathName.length());
   }
}
