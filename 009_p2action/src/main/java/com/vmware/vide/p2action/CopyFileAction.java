/*
 * Copies files through the p2 native CopyAction, with an added "ignoreexisting" option that skips
 * the copy when the target already exists. Execute and undo both first run the parameters through
 * vIDEInstallHelper.replaceSourcePath and updateTargetParam. A misconfigured option becomes an
 * error status, carried by StatusException and returned instead of copying. Undo removes the copy
 * with CleanupcopyAction.
 */
package com.vmware.vide.p2action;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.natives.actions.CleanupcopyAction;
import org.eclipse.equinox.internal.p2.touchpoint.natives.actions.CopyAction;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IArtifactKey;

public class CopyFileAction extends ProvisioningAction {
   /**
    * Action id, used only to build error messages.
    */
   private static final String ID = "copyfile";
   private static final String IGNORE_EXISTING_OPT = "ignoreexisting";

   public IStatus execute(Map<String, Object> parameters) {
      // These two calls run before the option check, so the check sees the rewritten map rather
      // than the caller's parameters.
      Map<String, Object> newParams = vIDEInstallHelper.replaceSourcePath(parameters);
      vIDEInstallHelper.updateTargetParam(newParams);
      try {
         // A true result means the option is on and the target exists, so the action succeeds
         // without touching the file.
         if (checkIgnoreExistingOption(newParams)) {
            return Status.OK_STATUS;
         }
      } catch (StatusException e) {
         return e.getStatus();
      }
      return CopyAction.copy(newParams, true);
   }

   public IStatus undo(Map<String, Object> parameters) {
      Map<String, Object> newParams = vIDEInstallHelper.replaceSourcePath(parameters);
      vIDEInstallHelper.updateTargetParam(newParams);
      // Undo deletes what execute copied, with false passed to the cleanup.
      return CleanupcopyAction.cleanupcopy(newParams, false);
   }

   /**
    * Check the options of the *copyfile* action. It only supports to check
    * the case that the source is a file.
    *
    * @param parameters the parameters of the action
    *
    * @return true if the target file should never be copied, otherwise false
    */
   private boolean checkIgnoreExistingOption(Map<String, Object> parameters) throws StatusException {
      String ignoreExisting = (String) parameters.get(IGNORE_EXISTING_OPT);
      if (ignoreExisting == null) {
         return false;
      }

      // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" leaves the
      // option off and the copy proceeds.
      if (Boolean.valueOf(ignoreExisting) == false) {
         return false;
      }

      // ignoreExisting and overWrites are mutually exclusive.
      String overWrite = (String) parameters.get("overwrite");
      // Boolean.valueOf(null) is false, so an absent overwrite is accepted; only an overwrite set
      // to true conflicts.
      if (Boolean.valueOf(overWrite)) {
         String msg = String.format("The [%s] action specified the option [%s] with [%s].",
               ID, IGNORE_EXISTING_OPT, "overwrite");
         throw new StatusException(new Status(Status.ERROR,
                                              "com.vmware.vide.p2action",
                                              0,
                                              msg,
                                              null));
      }

      // The source file should exists and is regular file.
      String source = (String) parameters.get("source");
      if (source == null) {
         String msg = String.format("The [%s] was not set in the [%s] action.",
               "source", ID);
         throw new StatusException(new Status(Status.ERROR,
                                              "com.vmware.vide.p2action",
                                              0,
                                              msg,
                                              null));
      }
      // If the source is String '@artifact', then it is set with local
      // path of the artifact.
      if (source.equals("@artifact")) {
         String artifactLocation = (String) parameters.get("artifact.location");
         if (artifactLocation == null) {
            // May not arrive here
            IArtifactKey artifactKey = (IArtifactKey) parameters.get("artifact");
            String msg = String.format("The [%s] artifact is not available.",
                                       artifactKey.getId());
            throw new StatusException(new Status(Status.ERROR,
                                                 "com.vmware.vide.p2action",
                                                 0,
                                                 msg,
                                                 null));
         }
         source = artifactLocation;
      }
      File sourceFile = new File(source);
      // Directories get their own message here; the isFile test below then catches a source that
      // is missing or is not a regular file.
      if (sourceFile.exists() && sourceFile.isDirectory()) {
         String msg = String.format("The [%s] does not support that the source is a directory in the [%s] action.",
               IGNORE_EXISTING_OPT, ID);
         throw new StatusException(new Status(Status.ERROR,
                 "com.vmware.vide.p2action",
                 0,
                 msg,
                 null));

      }
      if (!sourceFile.isFile()) {
         String msg = String.format("The [%s] source file does not exist in the [%s] action.",
               sourceFile.getAbsolutePath(), ID);
         throw new StatusException(new Status(Status.ERROR,
                                              "com.vmware.vide.p2action",
                                              0,
                                              msg,
                                              null));
      }

      // The target file should exists.
      String target = (String) parameters.get("target");
      // Only the presence of the target parameter is required; the target is not checked to be a
      // file.
      if (target == null) {
         String msg = String.format("The [%s] was not set in the [%s] action.",
               "target", ID);
         throw new StatusException(new Status(Status.ERROR,
                                              "com.vmware.vide.p2action",
                                              0,
                                              msg,
                                              null));
      }

      File targetFile = new File(target);
      // Example: with ignoreexisting "true", overwrite unset, a regular source file and a target
      // that exists, this returns true and no copy happens. If the target is missing, it returns
      // false and CopyAction.copy runs.
      return targetFile.exists();
   }
}
