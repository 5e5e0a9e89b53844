/*
 * Reverses an untar by deleting each path recorded in an installable-unit property of the profile,
 * optionally saving each path to the backup store first. Symlink entries, files and empty
 * directories are deleted in one pass, while non-empty directories are queued, sorted deepest
 * first and deleted only if they are empty by then. vIDEInstallHelper.cleanupTargetLocation runs
 * after the deletions, and undo hands the same parameters to UntarAction.untar.
 */
package com.vmware.vide.p2action;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class CleanupUntarAction extends ProvisioningAction {
   private static ILog logger = P2ActionPlugin.getInstance().getLog();

   public IStatus execute(Map<String, Object> parameters) {
      return cleanupUntar(parameters, true);
   }

   public IStatus undo(Map<String, Object> parameters) {
      return UntarAction.untar(parameters, false);
   }

   /**
    * Expects a Profile under "profile" and the unit under "iu". When restoreable is false, no
    * backup is made. Returns OK even when a delete fails, because delete results are not checked.
    */
   public static IStatus cleanupUntar(Map<String, Object> parameters, boolean restoreable) {
      String untaredFilesKey = UntarAction.getUntaredFilesKey(parameters);
      IInstallableUnit iu = (IInstallableUnit) parameters.get("iu");
      Profile profile = (Profile) parameters.get("profile");
      String files = profile.getInstallableUnitProperty(iu,
            untaredFilesKey);
      // When nothing is recorded for this unit, nothing is removed and the target-location cleanup
      // below is skipped too.
      if (files == null || files.isEmpty()) {
         return Status.OK_STATUS;
      }

      IBackupStore store = restoreable ? (IBackupStore) parameters.get("backup")
                                       : null;
      List<String> dirs = new ArrayList<String>();
      // Entries are joined with '|', and quoting keeps that character literal instead of a regex
      // alternation. A trailing separator yields empty entries; they are skipped next, which keeps
      // charAt(0) in isSymlinkFile in bounds.
      String[] untaredFiles = files.split(Pattern.quote("|"));
      for (String file: untaredFiles) {
         if (file.isEmpty()) {
            continue;
         }
         File f;
         // Symlink entries skip the exists check because File.exists follows the link and would
         // report a dangling link as absent.
         if (isSymlinkFile(file)) {
            f = new File(file.substring(1));
            if (store != null) {
               try {
                  store.backup(f);
               } catch (IOException e) {
                  // A failed backup is logged, but the delete still happens.
                  logger.log(new Status(Status.ERROR, "com.vmware.vide.p2action", null, e));
               }
            }
            f.delete();
         } else {
            f = new File(file);
            if (!f.exists()) {
               continue;
            }

            if (f.isDirectory()) {
               String[] l = f.list();
               if (l == null) {
                  // file not exists, or I/O error occurs
                  continue;
               } else if (l.length == 0) {
                  // do not try to delete non-empty directory
                  if (store != null) {
                     try {
                        store.backup(f);
                     } catch (IOException e) {
                        logger.log(new Status(Status.ERROR, "com.vmware.vide.p2action", null, e));
                     }
                  }
                  f.delete();
               } else {
                  // Deferred because files inside this directory may come later in the list and
                  // must be deleted first.
                  dirs.add(file);
               }
            } else {
               if (store != null) {
                  try {
                     store.backup(f);
                  } catch (IOException e) {
                     logger.log(new Status(Status.ERROR, "com.vmware.vide.p2action", null, e));
                  }
               }
               f.delete();
            }
         }
      }

      // Orders by separator count, largest first. With "a/b" (count 1) and "a" (count 0), a/b is
      // tried first; if that empties a, then a is removed on its own turn.
      Collections.sort(dirs, new Comparator<String>(){
         @Override
         public int compare(String o1, String o2) {
            int depth1 = getDepth(o1);
            int depth2 = getDepth(o2);
            return depth2 - depth1;
         }

         int getDepth(String s) {
            int count = 0;
            for (int i = 0; i < s.length(); i++) {
               if (s.charAt(i) == '/' || s.charAt(i) == '\\') {
                  count++;
               }
            }

            return count;
         }
      });
      for (String dir: dirs) {
         File d = new File(dir);
         String[] l = d.list();
         // Checked again here, so a directory that still holds unrecorded content is left in
         // place.
         if (l != null && l.length == 0) {
            if (store != null) {
               try {
                  store.backup(d);
               } catch (IOException e) {
                  logger.log(new Status(Status.ERROR, "com.vmware.vide.p2action", null, e));
               }
            }
            d.delete();
         }
      }

      vIDEInstallHelper.cleanupTargetLocation(parameters);
      return Status.OK_STATUS;
   }

   private static boolean isSymlinkFile(String file) {
      if (file.charAt(0) == '*') {
         return true;
      }
      return false;
   }
}
