/*
 * Installs a zip. execute resolves the zip source path and the target location from the parameters
 * and extracts through UnzipAction. When a property name is given, it saves that config property's
 * old value in the memento and points the property at the resolved target. undo puts the old value
 * back and passes the same source to CleanupzipAction.cleanupzip. zipPath carries the resolved
 * source from execute to undo; a null value makes undo return null.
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
 * location, then delegates the extraction to UnzipAction.
 */
public class WBUnzipAction extends ProvisioningAction {
    private static final String ID = "installzip";
    
    /**
     * Parameter key naming the config property to update; WBCleanupzipAction reads the same
     * constants.
     */
    public static final String PROP_NAME = "propName";
    public static final String PROP_VALUE = "propValue";
    /**
     * Memento key under which the previous value of that property is stored for undo.
     */
    public static final String PROP_PREV_VALUE = "previousValue";
    
    private String zipPath;

    public WBUnzipAction() {
    }

    @Override
    public IStatus execute(Map<String, Object> parameters) {
        this.zipPath = null;
        Map<String, Object> newParams = new HashMap<String, Object>();
        newParams.putAll(parameters);
        
        String source = (String) newParams.get("source");
        try {
            zipPath = vIDEInstallHelper.resolveSourcePath(
                    newParams, "/zip");
        } catch (IOException e) {
            zipPath = null;
            return new Status(Status.ERROR, ID, e.getMessage());
        }
        newParams.put("source", zipPath);
        
        String target = null;
        try {
            // The original source value from the caller's map is passed here, since the copy
            // already holds the resolved zip path.
            target = vIDEInstallHelper.resolveTargetPath(newParams,
                    (String) parameters.get("source"));
        } catch (RuntimeException e) {
            // A runtime failure whose message starts with this text becomes a CANCEL status; any
            // other becomes an ERROR with the exception attached.
            if (e.getMessage() != null && e.getMessage().startsWith("Canceled by the user")) {
                return new Status(IStatus.CANCEL, "com.vmware.vide.p2action", e.getMessage());
            }
            return new Status(IStatus.ERROR, "com.vmware.vide.p2action",
                    "Failed to resolve the target location.", e);
        }
        UnzipAction unzipAct = new UnzipAction();
        IStatus status = unzipAct.execute(newParams);
        
        String name = (String)newParams.get(PROP_NAME);
        if (name != null) {
            try {
                Manipulator manipulator = (Manipulator)parameters.get("manipulator");
                getMemento().put(PROP_PREV_VALUE, 
                        manipulator.getConfigData().getProperty(name));
                // A failure while saving or setting the property replaces the unzip status with an
                // ERROR, even though the extraction has already run.
                manipulator.getConfigData().setProperty(name, target);
            } catch (Exception e) {
                return new Status(Status.ERROR, ID, e.getMessage());
            }
        }

        return status;
    }

    @Override
    public IStatus undo(Map<String, Object> parameters) {
        if (zipPath == null) { // failed at execution
            return null;
        }
        Map<String, Object> newParams = new HashMap<String, Object>();
        newParams.putAll(parameters);
        
        newParams.put("source", zipPath);
        String name = (String)newParams.get(PROP_NAME);
        if (name != null) {
            try {
                Manipulator manipulator = (Manipulator)parameters.get("manipulator");
                String oldValue = (String)getMemento().get(PROP_PREV_VALUE);
                manipulator.getConfigData().setProperty(name, oldValue);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        return CleanupzipAction.cleanupzip(newParams, false);
    }
}
