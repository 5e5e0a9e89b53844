package com.vmware.vide.deploy;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetFile;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;

import java.io.File;

import org.eclipse.rse.internal.importexport.files.UniFilePlus;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers for destinations of the form "target:folder": finding or creating the target and the
 * remote folder, and the target type of a destination.
 */
public class FileDeployUtilities {
   private static final String TYPE_UNKNOWN = "unknown";

   /**
    * A remote folder seen as a java.io.File: exists and isDirectory answer for the remote side.
    */
   private static class RemoteFolder extends File {
      private static final long serialVersionUID = 1L;
      private final transient ITargetFile file;

      RemoteFolder(ITargetFile file) {
         super(file.getAbsolutePath());
         this.file = file;
      }

      @Override
      public boolean exists() {
         return file.exists();
      }

      @Override
      public boolean isDirectory() {
         return file.isDirectory();
      }
   }

   private static String getTargetName(String destination) {
      int index = destination.indexOf(':');
      return (index == -1) ? destination : destination.substring(0, index);
   }

   private static String getFolder(String destination) {
      int index = destination.indexOf(':');
      String folder = (index == -1) ? destination : destination.substring(index + 1);
      return folder.isEmpty() ? "/" : folder;
   }

   /**
    * The target named by the part before ':', or null.
    */
   public static ITarget getTargetByName(String destination) {
      ITargetManager tm = TargetManagerPlugin.getTheTargetManager();
      if (tm == null || destination == null) {
         return null;
      }
      return tm.findTarget(getTargetName(destination));
   }

   public static boolean isValidTarget(String destination) {
      return getTargetByName(destination) != null;
   }

   /**
    * Creates a target of the given type whose name and host are the part before ':'.
    */
   public static boolean createTarget(String destination, String targetType) {
      ITargetManager tm = TargetManagerPlugin.getTheTargetManager();
      if (tm == null || destination == null) {
         return false;
      }
      String name = getTargetName(destination);
      return tm.createTarget(targetType, name, name) != null;
   }

   private static File getFolder(String destination, boolean fullPath) {
      ITarget target = getTargetByName(destination);
      if (target == null) {
         return null;
      }
      try {
         if (!target.isConnected()) {
            target.connect(null);
         }
         ITargetFile folder = target.getTargetFile(getFolder(destination), null);
         if (!folder.exists()) {
            if (fullPath) {
               folder.mkdirs(null);
            } else {
               folder.mkdir(null);
            }
            folder = target.getTargetFile(getFolder(destination), null);
         }
         return new RemoteFolder(folder);
      } catch (Exception e) {
         System.err.println("Cannot access " + destination + ": " + e.getMessage());
         return null;
      }
   }

   /**
    * The destination folder, created with its missing parents.
    */
   public static File getFolderOrCreateFullPath(String destination) {
      return getFolder(destination, true);
   }

   /**
    * The destination folder, created when only it is missing.
    */
   public static File getFolderOrCreate(String destination) {
      return getFolder(destination, false);
   }

   /**
    * The type of a stored operation on the same target, else the type of the target, else
    * "unknown".
    */
   public static String getDestinationTargetType(String destination, IFileDeployExportDataReader[] readers) {
      if (destination == null || destination.isEmpty()) {
         return TYPE_UNKNOWN;
      }
      String name = getTargetName(destination);
      if (readers != null) {
         for (IFileDeployExportDataReader r : readers) {
            String type = r.getTargetType();
            if (r.getTargetDestination() != null && name.equals(getTargetName(r.getTargetDestination()))
                  && type != null && !type.isEmpty() && !TYPE_UNKNOWN.equals(type)) {
               return type;
            }
         }
      }
      ITarget target = getTargetByName(destination);
      if (target != null && target.getTargetType() != null) {
         return target.getTargetType();
      }
      return TYPE_UNKNOWN;
   }

   public static String getDestinationTargetType(Shell shell, String destination,
         IFileDeployExportDataReader[] readers) {
      return getDestinationTargetType(destination, readers);
   }

   /**
    * "connection:/absolute/path" for a folder picked in the remote folder browser.
    */
   public static String getTargetFolderName(UniFilePlus folder) {
      return folder.remoteFile.getHost().getAliasName() + ":" + folder.remoteFile.getAbsolutePath();
   }
}
