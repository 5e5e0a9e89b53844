package com.vmware.vide.project.manager;

import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Interface used for IProjectIdentity same implementation to support storing project
 * configuration DB directly on top of file system even if a project is not detected.
 */

public interface IProjectStorage {
   /**
    * When false, ProjectDescription uses ProjectStorageManager's default instead of this
    * implementation for the project.
    */
   public boolean isProjectStorageAvailable();
   public Map<String, String> getAllProjectProperties (IProject project);
   public String getProjectProperty (IProject project, String property);
   public boolean putProjectProperties (IProject project, 
         Map<String, String> properties, boolean overwrite);
   public boolean putProjectProperty (IProject project, 
         String property, String value, boolean overwrite);
}
