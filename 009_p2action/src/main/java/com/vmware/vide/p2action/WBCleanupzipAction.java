/*
 * Undoes a zip installation. execute resolves the zip source path and the target from the action
 * parameters, then hands them to CleanupzipAction.cleanupzip; undo runs UnzipAction on the same
 * source and target. When no target is given but a property name is, the target comes from the JVM
 * system property of that name. The manipulator's config property of that name is cleared, and its
 * old value is kept in the memento so undo can put it back. zipPath and resolvedTarget carry
 * values from execute to undo, so undo relies on execute having run on the same instance.
 */
package com.vmware.vide.p2action;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.natives.actions.CleanupzipAction;
import org.eclipse.equinox.internal.p2.touchpoint.natives.actions.UnzipAction;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * Provisioning action that resolves the zip source path and the target
 * location, then delegates the cleanup to CleanupzipAction.
 */
public class WBCleanupzipAction extends ProvisioningAction {
    /**
     * Used as the plug-in id of the error status returned when the source path cannot be resolved.
     */
    private static final String ID = "uninstallzip";
    
    private String zipPath;
    
    private String resolvedTarget;
    
    public WBCleanupzipAction() {
    }

    @Override
    public IStatus execute(Map<String, Object> parameters) {
        // Both fields are reset first so undo never sees values from an earlier run; a null
        // zipPath tells undo that execute failed.
        this.zipPath = null;
        this.resolvedTarget = null;
        // Work on a copy so the caller's parameter map is left unchanged when source and target
        // are replaced.
        Map<String, Object> newParams = new HashMap<String, Object>();
        newParams.putAll(parameters);
        try {
            zipPath = vIDEInstallHelper.resolveSourcePath(
                    newParams, "/zip");
        } catch (IOException e) {
            zipPath = null;
            return new Status(Status.ERROR, ID, e.getMessage());
        }
        newParams.put("source", zipPath);
        
        String target = (String)newParams.get("target");
        if (target == null) {
            String name = (String)newParams.get(WBUnzipAction.PROP_NAME);
            if (name != null) {
                target = System.getProperty(name);
                if (target != null) {
                    newParams.put("target", target);
                }
                resolvedTarget = target;
                
                // store the previous value of the given property name
                try {
                    // Any failure here, including a missing manipulator parameter, is printed and
                    // ignored, so the cleanup still runs.
                    Manipulator manipulator = (Manipulator)parameters.get("manipulator");
                    getMemento().put(WBUnzipAction.PROP_PREV_VALUE,
                            manipulator.getConfigData().getProperty(name));
                    manipulator.getConfigData().setProperty(name, null); // remove the property
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            newParams.put("target", 
                    vIDEInstallHelper.translateEnv(target));
        }
        
        return CleanupzipAction.cleanupzip(newParams, true);
    }

    @Override
    public IStatus undo(Map<String, Object> parameters) {
        if (zipPath == null) { // failed at execution
            return null;
        }
        Map<String, Object> newParams = new HashMap<String, Object>();
        newParams.putAll(parameters);
        
        newParams.put("source", zipPath);
        String name = (String)newParams.get(WBUnzipAction.PROP_NAME);
        if (name != null && newParams.get("target") == null) {
            try {
                Manipulator manipulator = (Manipulator)parameters.get("manipulator");
                String prevValue = (String)getMemento().get(WBUnzipAction.PROP_PREV_VALUE);
                manipulator.getConfigData().setProperty(name, prevValue);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        String target = (String)newParams.get("target");
        // An absent target falls back to the one resolved in execute.
        if (target != null) {
            newParams.put("target", 
                    vIDEInstallHelper.translateEnv(target));
        } else if (resolvedTarget != null) {
            newParams.put("target", resolvedTarget);
        }
        
        // undo with unzip
        UnzipAction act = new UnzipAction();
        return act.execute(newParams);
    }
}
