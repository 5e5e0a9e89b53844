/*
 * Describes one resource a project menu item depends on, built from a config entry holding a type,
 * a name, a create_when policy and a required flag. The type selects the resource object: "file"
 * and "project_property" are built from the name, and any other type is fetched from the parent
 * menu. That object is resolved in the constructor and resolved again on later calls while it is
 * still null. `createResources` either creates the resource only when it is missing or hands the
 * policy straight to the resource; creation errors are shown in a dialog and reported as ERROR.
 */
package com.vmware.vide.project.config.devkit;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.project.config.resource.AbstractProjectResource;
import com.vmware.vide.project.config.resource.FileResource;
import com.vmware.vide.project.config.resource.ProjectPropertyResource;
import com.vmware.vide.project.utils.Utils;
import com.vmware.vide.project.utils.VIDEProjectException;

import org.eclipse.core.resources.IProject;

public class MenuResource {
    /**
     * Policy values passed to `createDefault` through `getCreateWhen`.
     */
    public final static int CREATE_WHEN_UNAVAILABLE       = 0;
    public final static int CREATE_WHEN_ALWAYS            = 1;
    
    /**
     * Outcome of `createResources`; this class itself returns only OK or ERROR, and any other
     * value comes from `createDefault`.
     */
    public enum  STATUS   { OK, ERROR, USERCANCEL};
    private ProjectMenu parent;
    private String resourceid;
    private String name;
    private boolean create;
    /**
     * When create_when is absent or unrecognised, `create` is false and this field keeps its
     * default 0, which equals CREATE_WHEN_UNAVAILABLE. `createResources` then returns OK if the
     * resource exists and ERROR otherwise, without creating anything.
     */
    private int create_when;
    private boolean create_ask;
    private boolean required;
    private AbstractProjectResource resourceinfo;
    
    public MenuResource(ProjectMenu parent, Object config) {
        this.parent = parent;
        this.resourceid = ConfigUtil.lookupString(config,"type");
        this.name = ConfigUtil.lookupString(config,"name");
        String resouce_create = ConfigUtil.lookupString(config,"create_when");
        if ( resouce_create != null ) {
            if ( resouce_create.equals("always") ) {
                // whenever menu item selected, create it. 
                this.create = true;
                this.create_when = CREATE_WHEN_ALWAYS;
                this.create_ask = false;
            } else if ( resouce_create.equals("always_ask") ) {
                // whenever menu item selected, ask whether create it. 
                this.create = true;
                this.create_when = CREATE_WHEN_ALWAYS;
                this.create_ask = true;
            } else if ( resouce_create.equals("unavailable") ) {
                // when required resource not available, create it.
                this.create = true;
                this.create_when = CREATE_WHEN_UNAVAILABLE;
                this.create_ask = false;
            } else if ( resouce_create.equals("unavailable_ask") ) {
                // when required resource not available, ask whether create it.
                this.create = true;
                this.create_when = CREATE_WHEN_UNAVAILABLE;                
                this.create_ask = true;
            } else {
                // no need to create it.
                this.create = false;
            }
        } else {
            // no need to create it.
            this.create = false;
        }
        
        this.required = ConfigUtil.lookupBoolean(config, "required", "true", false);      
        // Can be null when the type is unknown to the parent or the lookup failed; later methods
        // retry the lookup.
        this.resourceinfo = getResource();
    }
    
    public boolean isValid() {
        if ( this.resourceid != null ) return true;
        return false;
    }
    
    /**
     * An unresolved resource counts as unavailable.
     */
    public boolean isAvailable(IProject project) {
        if ( this.resourceinfo == null ) this.resourceinfo = getResource();
        if ( this.resourceinfo != null ) return this.resourceinfo.isAvailable(project);
        return false;
    }
    
    public boolean isRequired() {
        return this.required;
    }
    
    public boolean canCreate() {
    	return this.create;
    }
    
    /**
     * With an "always" policy, `createDefault` is called even when the resource already exists;
     * the resource decides what to do from the when and ask values.
     */
    public STATUS createResources(IProject project) {
        if ( isCreateUnavailable() ) return createIfNotAvailable(project);
        if ( this.resourceinfo == null ) this.resourceinfo = getResource();
        if ( this.resourceinfo == null ) return STATUS.ERROR;
        try {
            return this.resourceinfo.createDefault(project, getCreateWhen(), isCreateAsk());
        } catch (VIDEProjectException e) {
            Utils.openDialog(e);
        }
        return STATUS.ERROR;
    }
    
    /**
     * An available resource returns OK with no creation attempt; a missing one returns ERROR
     * unless creation is enabled.
     */
    private STATUS createIfNotAvailable(IProject project) {
        if ( this.resourceinfo == null ) this.resourceinfo = getResource();
        if ( this.resourceinfo != null ) {
            if ( this.resourceinfo.isAvailable(project) ) return STATUS.OK;
            if ( this.create ) {
                try {
                    return this.resourceinfo.createDefault(project, getCreateWhen(), isCreateAsk());
                } catch (VIDEProjectException e) {
                    Utils.openDialog(e);
                }
            }
        }
        return STATUS.ERROR;
    }
    
    /**
     * A null type makes `equals` throw NullPointerException, which the catch turns into a null
     * result, so an entry without a type never has a resource.
     */
    private AbstractProjectResource getResource() {
        AbstractProjectResource resourceinfo = null;
        try {
            if ( this.resourceid.equals("file") ) {
                resourceinfo = new FileResource(this.name);           
            } else if (  this.resourceid.equals("project_property") ) {
                resourceinfo = new ProjectPropertyResource(this.name);           
            } else {
                // Any other type is looked up by its type name in the parent menu.
                resourceinfo = this.parent.getResource(this.resourceid);
            }
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());           
        }
        return resourceinfo;
    }
    
    private boolean isCreateAsk() {
        return this.create_ask;
    }
        
    public boolean isCreateAlways() {
    	if ( this.create_when == CREATE_WHEN_ALWAYS ) return true;
    	return false;
    }
    
    private boolean isCreateUnavailable() {
    	if ( this.create_when == CREATE_WHEN_UNAVAILABLE ) return true;
    	return false;
    }
    
    public int getCreateWhen() {
    	return this.create_when;
    }
}
