/*
 * Gives a single view of a project's configuration properties by forwarding every read and write
 * to a project storage. The storage is chosen from the project's natures. Instances can only be
 * created for projects that resolve to a storage. getProjectDescription is the entry point and
 * always returns a devkit description or null.
 */
package com.vmware.vide.project.manager;

import com.vmware.vide.project.ProjectPlugin;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * ProjectDescription represents a project description. It contains all the configuration DB
 * and it is used as a meta data repository.
 *
 * A project identity could use IProjectStorage interface to override the default ProjectDescription
 * implementation. It is not the responsibility of a project identity to create a project. It simply
 * perform operations over an existing project.
 *
 *
 */

public class ProjectDescription {
   /**
    * Used only to log CoreExceptions raised while resolving a storage.
    */
   private final static ILog logger = ProjectPlugin.getDefault().getLog();
   private final IProject project;
   private final IProjectStorage projectstorage;

   protected ProjectDescription(IProject project) {
      this.project = project;
      // Storage is resolved before the vnature is added, so the nature being added cannot
      // influence which storage is chosen.
      projectstorage = getProjectStorage(project);
      if (projectstorage == null) {
         String msg = String.format("Failed to get a storage for the project [%s].",
                     project.getName());
         throw new IllegalArgumentException(msg);
      }
      ProjectManager.getDefault().addProjectNature(project,
            "com.vmware.vide.core.vnature");
   }

   public Map<String, String> getAllProperties() {
      return projectstorage.getAllProjectProperties(project);
   }

   public String getProperty(String property) {
      return projectstorage.getProjectProperty(project, property);
   }

   public boolean putProperties(Map<String, String> properties, boolean overwrite) {
      return projectstorage.putProjectProperties(project, properties, overwrite);
   }

   public boolean putProperty(String property, String value, boolean overwrite) {
      return projectstorage.putProjectProperty(project, property, value, overwrite);
   }

   /**
    * Returns null for a null project or one without a storage. Otherwise it builds a new
    * DevkitProjectDescription on every call, and that constructor adds the natures again.
    */
   public static ProjectDescription getProjectDescription(IProject project) {
      ProjectDescription description = null;
      if (project == null) {
         return null;
      }

      IProjectStorage storage = getProjectStorage(project);
      if (storage == null) {
         return null;
      }

      description = new DevkitProjectDescription(project);

      return description;
   }

   /**
    * Walks the project's nature ids in order, and the first one registered as a project identity
    * decides the result. That identity is used if it provides its own storage, otherwise the
    * shared ProjectStorageManager is used. It returns null if no nature matches or the project
    * description cannot be read.
    */
   private static IProjectStorage getProjectStorage(IProject project) {
      try {
         String[] natureids = project.getDescription().getNatureIds();
         Map<String, AbstractProjectIdentity> identities =
               ProjectManager.getDefault().findProjectIdentities();
         for (String natureid : natureids) {
            if (identities.containsKey(natureid)) {
               AbstractProjectIdentity identity = identities.get(natureid);
               if (identity.isProjectStorageAvailable()) {
                  return identity;
               } else {
                  // Later natures are never consulted once one identity matches, even if a later
                  // identity would supply its own storage.
                  return ProjectStorageManager.getDefault();
               }
            }
         }
      } catch (CoreException e) {
         String msg = String.format("Failed to get a project storage for the project [%s].",
               project.getName());
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg, e));
      }
      return null;
   }

   protected IProject getProject() {
      return project;
   }
}
