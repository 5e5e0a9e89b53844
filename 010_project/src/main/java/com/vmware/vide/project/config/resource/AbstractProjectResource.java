package com.vmware.vide.project.config.resource;

import com.vmware.vide.project.config.devkit.MenuResource;
import com.vmware.vide.project.utils.VIDEProjectException;

import org.eclipse.core.resources.IProject;

/*
 * Abstract class for project resource.
 */
public abstract class AbstractProjectResource {

   /**
    * Return the resource id.
    * 
    * @return resource id.
    */
   public abstract String getResourceId();

   /**
    * Check whether the project resource is available.
    * 
    * @param project
    *           Eclipse project object.
    * @return Return true if the resource is available.
    */
   public abstract boolean isAvailable(IProject project);

   /**
    * Create default project resource of this type.
    * 
    * @param project
    *           Eclipse project object.
    * @param type
    *           creation type.
    * @param force
    *           creation flag.
    * @return Return MenuResource.STATUS.
    * @throws VIDEProjectException
    *            Resource creation fail.
    */
   public abstract MenuResource.STATUS createDefault(IProject project, int type, boolean force)
      throws VIDEProjectException;
}
