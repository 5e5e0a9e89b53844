package com.vmware.vide.p2action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Untar is a P2 action that extracts file(s)/directorie(s) from a tar or
 * gzipped tar file. The extracted files are recorded as an iu property so
 * that they can be cleaned up later.
 */
public class UntarAction extends ProvisioningAction {

   private final static ILog logger = P2ActionPlugin.getInstance().getLog();

   private static final byte[] GZIP_MAGIC = {(byte) 31, (byte)0x8b};
   private static final int GZIP_MAGIC_OFFSET = 0;
   private static final int GZIP_MIN_HEADER_SIZE = 10;
   private static final byte[] PAX_USTAR_MAGIC = {117, 115, 116, 97, 114, 0};
   private static final int PAX_USTAR_MAGIC_OFFSET = 257;
   private static final byte[] GNU_TAR_MAGIC = {117, 115, 116, 97, 114, 32, 32, 0};
   private static final int GNU_TAR_MAGIC_OFFSET = 257;
   private static final int TAR_MIN_HEADER_SIZE = 512;
   private static final String READ_IO_ERROR_MSG = "I/O Error on reading the archive file [%s]."; //$NON-NLS-1$
   /**
    * Character to mark a stored action parameter as a symbolic link (rather than regular file)
    */
   public static final char SYMLINK_MARKER = '*';

   /**
    * Execute: Untars a tar into the target.
    *
    * <p>Parameters:
    * <ul>
    * <li> target: the location to extract into.
    * </ul>
    *
    * @param parameters A map of parameters to pass to untar.
    * @return IStatus indicating the results.
    */
   @Override
   public IStatus execute(Map<String, Object> parameters) {
      return untar(parameters, true);
   }

   @Override
   public IStatus undo(Map<String, Object> parameters) {
      return CleanupUntarAction.cleanupUntar(parameters, false);
   }

   /**
    * Get the corresponding iu property key for the untared files.
    * @param params The action parameters.
    * @return The property key.
    */
   public static String getUntaredFilesKey(Map<String, Object> params) {
      StringBuilder sb = new StringBuilder("untared");  //$NON-NLS-1$

      sb.append("|");  //$NON-NLS-1$
      sb.append((String) params.get("source"));  //$NON-NLS-1$
      sb.append("|");  //$NON-NLS-1$
      String target = (String) params.get("target");  //$NON-NLS-1$
      if (target == null) {
         target = "null";  //$NON-NLS-1$
      }
      sb.append(target);
      return sb.toString();
   }

   /**
    * Untar the files and keep the symbolic links.
    *
    * @param params The action parameters.
    * @param restoreable <code>true</code> if need back up the replaced/overwritten files.
    * @return The status.
    * @see #untar(Map, boolean, String)
    */
   public static IStatus untar(Map<String, Object> params, boolean restoreable) {
      String tarPath = null;
      Map<String, Object> newParams = new HashMap<String, Object>();
      newParams.putAll(params);
      try {
         tarPath = vIDEInstallHelper.resolveSourcePath(newParams, "/tar");  //$NON-NLS-1$
      } catch (IOException e) {
         return new Status(IStatus.ERROR, "com.vmware.vide.p2action",
            "Failed to resolve the source path.", e);  //$NON-NLS-1$
      }
      newParams.put("source", tarPath);  //$NON-NLS-1$
      try {
         vIDEInstallHelper.resolveTargetPath(newParams, (String) params.get("source"));  //$NON-NLS-1$
      } catch (RuntimeException e) {
         if (e.getMessage().startsWith("Canceled by the user")) {  //$NON-NLS-1$
            return new Status(IStatus.CANCEL, "com.vmware.vide.p2action", e.getMessage());
         } else {
            return new Status(IStatus.ERROR, "com.vmware.vide.p2action",
               "Failed to resolve the target location.", e);  //$NON-NLS-1$
         }
      }
      IStatus status = untar(newParams, restoreable, getUntaredFilesKey(params));
      // untar successfully, propagate the target location.
      if (status.isOK()) {
         try {
            vIDEInstallHelper.propagateTargetLocation(newParams);
         } catch (Exception e) {
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.p2action", e.getMessage()));
         }
      }
      return status;
   }

   /**
    * Untar the files and keep track of the IStatus.
    *
    * @param params The action parameters.
    * @param restoreable <code>true</code> if need back up the replaced/overwritten files.
    * @param untaredFilesKey the corresponding iu property key for the untared files.
    * @return The status.
    */
   private static IStatus untar(Map<String, Object> params, boolean restoreable,
      String untaredFilesKey) {
      final IInstallableUnit iu = (IInstallableUnit) params.get("iu");  //$NON-NLS-1$
      final Profile profile = (Profile) params.get("profile");  //$NON-NLS-1$
      final String source = (String) params.get("source");  //$NON-NLS-1$
      final String target = (String) params.get("target");  //$NON-NLS-1$
      final IBackupStore store =
         restoreable ? (IBackupStore) params.get("backup") : null;  //$NON-NLS-1$
      final boolean ignoreSymlink = Boolean.parseBoolean((String) params.get("ignoreSymlink")); //$NON-NLS-1$

      File srcFile = new File(source);
      TarInputStream tis = null;
      try {
         if (isGZipTarFile(srcFile)) {
            tis = new TarInputStream(new GZIPInputStream(new FileInputStream(srcFile)));
         }
         else if (isTarFile(srcFile)) {
            tis = new TarInputStream(new FileInputStream(srcFile));
         }
         else {
            throw new IOException(String.format(
               "%s is neither a tar nor a gzipped tar file.", srcFile.getName())); //$NON-NLS-1$
         }
         List<File> files = new ArrayList<File>();
         List<File> symlinkFiles = new ArrayList<File>();
         untar(tis, new File(target), store, ignoreSymlink, files, symlinkFiles);
         StringBuilder sb = new StringBuilder();
         for (File f : symlinkFiles) {
            sb.append(SYMLINK_MARKER).append(f.getAbsolutePath()).append("|");  //$NON-NLS-1$
         }
         for (File f : files) {
            sb.append(f.getAbsolutePath()).append("|");  //$NON-NLS-1$
         }
         profile.setInstallableUnitProperty(iu, untaredFilesKey, sb.toString());
      } catch (Exception e) {
         return new Status(IStatus.ERROR, "com.vmware.vide.p2action", e.getMessage());
      } finally {
         if (tis != null) {
            try {
               tis.close();
            } catch (IOException e) {
               logger.log(new Status(IStatus.ERROR, "com.vmware.vide.p2action", e.getMessage()));
            }
         }
      }
      return new Status(IStatus.OK, "com.vmware.vide.p2action",
         String.format("%s is untared in %s.", srcFile.getName(), target)); //$NON-NLS-1$
   }

   /**
    * Untars the tar input stream to the target directory.
    *
    * @param tis The tar input stream.
    * @param target The target directory.
    * @param store for back up the replaced/overwritten files.
    * @param ignoreSymlink ignore the symbolic link if not supported.
    * @param files the successfully untared files.
    * @param symlinkFiles the successfully untared files which are symbolic link.
    * @throws Exception
    */
   private static void untar(TarInputStream tis, File target, IBackupStore store,
      boolean ignoreSymlink, List<File> files, List<File> symlinkFiles) throws Exception {
      TarEntry entry = null;
      boolean isLinkSupported = vIDEInstallHelper.checkLinkSupported();
      target = target.getCanonicalFile();
      while ((entry = tis.getNextEntry()) != null) {
         if (entry.isDirectory()) {
            File dir = resolveEntry(target, entry.getName());
            if (!dir.exists()) {
               dir.mkdirs();
            }
            else if (!dir.isDirectory()) {
               // replace the file by a directory.
               if (store != null) {
                  store.backup(dir);
               }
               dir.delete();
               dir = new File(target, entry.getName());
               dir.mkdirs();
            }
            files.add(dir);
         } else {
            File file = resolveEntry(target, entry.getName());
            if (!file.exists()) {
               file.getParentFile().mkdirs();
            }
            else {
               if (store != null) {
                  store.backup(file);
               }
               file.delete();
            }
            if (!entry.getLinkName().isEmpty()) {
               // the file is a link.
               boolean symlink = isSymbolicLink(entry);
               if (!symlink) {
                  resolveEntry(target, entry.getLinkName());
               }
               if (isLinkSupported) {
                  vIDEInstallHelper.mklink(target, entry.getName(), entry.getLinkName(), symlink);
                  if (symlink) {
                     symlinkFiles.add(file);
                  }
               } else {
                  if (ignoreSymlink) {
                     String msg = String.format(
                        "Ignored symbolic link [%s -> %s].", entry.getName(), //$NON-NLS-1$
                        entry.getLinkName());
                     logger.log(new Status(IStatus.WARNING, "com.vmware.vide.p2action", msg));
                  } else {
                     throw new UnsupportedOperationException(
                        "Symbolic link is not supported.");  //$NON-NLS-1$
                  }
               }
               continue;
            }
            file.createNewFile();
            FileOutputStream fos = null;
            try {
               fos = new FileOutputStream(file);
               tis.copyEntryContents(fos);
            } finally {
               if (fos != null) {
                  fos.close();
               }
            }
            setAttributes(entry, file);
            files.add(file);
         }
      }
   }

   /**
    * Resolves an entry name against the target directory and makes sure it
    * stays inside the target directory.
    *
    * @param target The canonical target directory.
    * @param name The entry name.
    * @return The file in the target directory.
    * @throws IOException if the entry resolves outside the target directory.
    */
   private static File resolveEntry(File target, String name) throws IOException {
      File file = new File(target, name);
      File parent = file.getParentFile();
      Path resolved = parent == null
         ? file.getCanonicalFile().toPath()
         : parent.getCanonicalFile().toPath().resolve(file.getName()).normalize();
      if (!resolved.startsWith(target.toPath())) {
         throw new IOException(String.format(
            "Entry [%s] is outside of the target directory.", name)); //$NON-NLS-1$
      }
      return file;
   }

   /**
    * Sets the entry's attributes to the file.
    *
    * @param entry The entry in the tar file.
    * @param file The file in target directory.
    */
   private static void setAttributes(TarEntry entry, File file) {
      int mod = entry.getMode();
      List<Object> warnings = null;
      try {
         if (!file.setExecutable(
               (mod & 0100) != 0,
               (mod & 01) == 0)) {
           warnings = addSetAttributesWarnings(
               warnings,
               "Failed to change executable mode"); //$NON-NLS-1$
         }
      } catch (Exception e) {
         warnings = addSetAttributesWarnings(warnings, e);
      }
      try {
         if (!file.setWritable(
               (mod & 0200) != 0,
               (mod & 02) == 0)) {
            warnings = addSetAttributesWarnings(
               warnings,
               "Failed to change writable mode."); //$NON-NLS-1$
         }
      } catch (Exception e) {
         warnings = addSetAttributesWarnings(warnings, e);
     }
      try {
         if (!file.setReadable(
            (mod & 0400) != 0,
            (mod & 04) == 0)) {
            warnings = addSetAttributesWarnings(
               warnings,
               "Failed to change readable mode."); //$NON-NLS-1$
         }
      } catch (Exception e) {
         warnings = addSetAttributesWarnings(warnings, e);
      }
      try {
         if (!file.setLastModified(entry.getModTime().getTime())) {
            warnings = addSetAttributesWarnings(
               warnings,
               "Failed to change modified time."); //$NON-NLS-1$
         }
      } catch (Exception e) {
         warnings = addSetAttributesWarnings(warnings, e);
      }
      if (warnings != null) {
         logSetAttributeWarnings(file, warnings);
      }
   }

   /**
    * Logs the warnings which are occurred in setting the file's attributes.
    *
    * @param file The target file.
    * @param warnings The warnings, the warning must be either
    * <code>String</code> or <code>Exception</code>.
    */
   private static void logSetAttributeWarnings(File file, List<Object> warnings) {
      if (warnings.isEmpty()) {
         return;
      }
      MultiStatus status = new MultiStatus(
         "com.vmware.vide.p2action",
         IStatus.WARNING,
         String.format(
            "Failed to set attribute(s) on %s.", file.getAbsolutePath()), //$NON-NLS-1$
         null);
      for (Object o : warnings) {
         if (o instanceof Exception) {
            status.add(new Status(
               IStatus.WARNING,
               "com.vmware.vide.p2action",
               null,
               (Exception) o));
         } else if (o instanceof String) {
            status.add(new Status(
               IStatus.WARNING,
               "com.vmware.vide.p2action",
               (String) o));
         }
      }
      logger.log(status);
   }

   /**
    * Adds a setting attribute warning(Exception or String) to the list.
    *
    * @param warnings The warning list.
    * @param o The warning.
    * @return The warning list.
    */
   private static List<Object> addSetAttributesWarnings(List<Object> warnings, Object o) {
      if (warnings == null) {
         warnings = new ArrayList<Object>();
      }
      warnings.add(o);
      return warnings;
   }

   /**
    * Checks is the given file is a tar file.
    *
    * @param f The file.
    * @return <code>true</code> if it's a tar file.
    */
   private static boolean isTarFile(File f) {
      byte[] b = null;
      try {
         b = readBytes(f, TAR_MIN_HEADER_SIZE);
      } catch (IOException e) {
         ILog log = P2ActionPlugin.getInstance().getLog();
         IStatus status = new Status(IStatus.ERROR, "com.vmware.vide.p2action",
            String.format(READ_IO_ERROR_MSG, f.getName()), e);
         log.log(status);
         return false;
      }
      if (b == null) {
         return false;
      }
      return compareBytes(b, GNU_TAR_MAGIC_OFFSET, GNU_TAR_MAGIC) ||
             compareBytes(b, PAX_USTAR_MAGIC_OFFSET, PAX_USTAR_MAGIC);
   }

   /**
    * Checks is the given file is a GNU zip file.
    *
    * @param f The file.
    * @return <code>true</code> if it's a GNU zip file.
    */
   private static boolean isGZipFile(File f) {
      byte[] b = null;
      try {
         b = readBytes(f, GZIP_MIN_HEADER_SIZE);
      } catch (IOException e) {
         ILog log = P2ActionPlugin.getInstance().getLog();
         IStatus status = new Status(IStatus.ERROR, "com.vmware.vide.p2action",
            String.format(READ_IO_ERROR_MSG, f.getName()), e);
         log.log(status);
         return false;
      }
      if (b == null) {
         return false;
      }
      return compareBytes(b, GZIP_MAGIC_OFFSET, GZIP_MAGIC);
   }

   /**
    * Checks is the given file is a tar GNU zip file.
    *
    * @param f The file.
    * @return <code>true</code> if the given file is a tar GNU zip file.
    */
   public static boolean isGZipTarFile(File f) {
      GZIPInputStream gzis = null;
      FileInputStream fis = null;
      byte[] b = null;

      if (!isGZipFile(f)) {
         return false;
      }
      try {
         fis = new FileInputStream(f);
         gzis = new GZIPInputStream(fis);
         b = new byte[TAR_MIN_HEADER_SIZE];
         int n = 0;
         int r;
         while (n < b.length && (r = gzis.read(b, n, b.length - n)) > 0) {
            n += r;
         }
         if (n < b.length) {
            return false;
         }
      } catch (IOException e) {
         ILog log = P2ActionPlugin.getInstance().getLog();
         IStatus status = new Status(IStatus.ERROR, "com.vmware.vide.p2action",
            String.format(READ_IO_ERROR_MSG, f.getName()), e);
         log.log(status);
      }
      finally {
         if (gzis != null) {
            try {
               gzis.close();
            } catch (IOException e) {
               return false;
            }
         } else if (fis != null) {
            try {
               fis.close();
            } catch (IOException e) {
               return false;
            }
         }
      }
      if (b == null) {
         return false;
      }
      return compareBytes(b, GNU_TAR_MAGIC_OFFSET, GNU_TAR_MAGIC) ||
             compareBytes(b, PAX_USTAR_MAGIC_OFFSET, PAX_USTAR_MAGIC);
   }

   /**
    * Reads n bytes from the beginning of the given file.
    *
    * @param f The file.
    * @param num The expected bytes to read.
    * @return The bytes, return <code>null</code> if the file has less than n
    * bytes.
    * @throws IOException
    */
   private static byte[] readBytes(File f, int num) throws IOException {
      FileInputStream fis = new FileInputStream(f);
      try {
         byte[] b = new byte[num];
         int n = fis.read(b);
         if (n < b.length) {
            return null;
         }
         return b;
      }
      finally {
         if (fis != null) {
            fis.close();
         }
      }
   }

   /**
    * Compares the expected bytes with a byte buffer from the given offset.
    *
    * @param buff The byte buffer.
    * @param offset The offset of buff to compare.
    * @param pattern The expected bytes.
    * @return <code>true</code> if the expected bytes match buff from the offset.
    */
   private static boolean compareBytes(byte[] buff, int offset, byte[] pattern) {
      for (byte expectedByte : pattern) {
         if ((offset >= buff.length) || (buff[offset++] != expectedByte)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Checks is the entry record is a symbolic link.
    *
    * @param entry The entry record.
    * @return <code>true</code> if the entry is a symbolic link.
    */
   private static boolean isSymbolicLink(TarEntry entry) {
      if (entry.getLinkName().isEmpty()) {
         return false;
      }
      String fieldName = "linkFlag";  //$NON-NLS-1$
      Field[] fields = TarEntry.class.getDeclaredFields();
      for (Field f : fields) {
         if (f.getName().equals(fieldName)) {
            f.setAccessible(true);
            try {
               return f.getByte(entry) == TarEntry.LF_SYMLINK;
            } catch (IllegalAccessException e) {
               return false;
            }
         }
      }
      return false;
   }
}
