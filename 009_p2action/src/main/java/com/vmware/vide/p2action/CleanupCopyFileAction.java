/*
 * Removes files that a copy action put in place by delegating to the p2 native CleanupcopyAction,
 * after both vIDEInstallHelper hooks have built and updated a new parameter map; undo copies them
 * back with CopyAction.
 */
package com.vmware.vide.p2action;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.touchpoint.natives.actions.CleanupcopyAction;
import org.eclipse.equinox.internal.p2.touchpoint.natives.actions.CopyAction;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * The reverse operation of {@link CopyFileAction}.
 *
 */
public class CleanupCopyFileAction extends ProvisioningAction {
   public IStatus execute(Map<String, Object> parameters) {
      Map<String, Object> newParams = vIDEInstallHelper.replaceSourcePath(parameters);
      vIDEInstallHelper.updateTargetParam(newParams);
      // Execute passes true here, while undo passes false to its copy.
      return CleanupcopyAction.cleanupcopy(newParams, true);
   }

   public IStatus undo(Map<String, Object> parameters) {
      Map<String, Object> newParams = vIDEInstallHelper.replaceSourcePath(parameters);
      vIDEInstallHelper.updateTargetParam(newParams);
      return CopyAction.copy(newParams, false);
   }
}
