package com.vmware.vide.project.manager;

import com.vmware.vide.project.config.devkit.ProjectNatureInfo;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * IProjectIdentity interface provides an abstraction of project identity,
 * especially how to create and maintain a VIDE project and how to configure the
 * project based on the project configuration information.
 *
 *
 */

public interface IProjectIdentity {

   // Error message prefixes.
   public static final String ERROR_INSUFFICIENT_PROJECT_INFO =
         "Insufficient project information ";
   /**
    * Both prefixes end in a space so the detail text can be appended directly.
    */
   public static final String ERROR_CREATE_PROJECT =
         "Failed to create the project ";
   
   /**
    * Passed to getValuesBySeparator, where it is treated as a regex. A comma has no special
    * meaning there.
    */
   public static final String DEFAULT_SEPARATOR = ",";

   /**
    * Check whether the current project identity is valid or not.
    *
    * @return
    */
   public boolean isValid();

   /**
    * May be null until setName is called on AbstractProjectIdentity.
    */
   public String getName();
   /**
    * Get the IProjectIdentity's projectnatureid.
    *
    */
   public String getProjectNatureID();
    /**
     * Get the IProjectIdentity's perspective id.
     */
    public String getProjectPerspectiveID();
   /**
    * This API is used to create a new project with the specified name and it is
    * associated with the current identity.
    *
    * @param name
    *           - the name of the project to be created.
    * @param location
    *           - project location
    * @param userproperties
    *           - user Properties like name, std design name, etc to be saved
    *           for the project
    * @param monitor
    *
    * @return IProject - if created successfully. Otherwise throws exception.
    */
   public IProject createIProject(String name, String location,
         Map<String, String> userproperties, IProgressMonitor monitor)
               throws Exception;

   /**
    * This API is used to configure the project based on the project
    * configuration information which is specified. The presence of the project
    * (IProject) doesn't matter, as it is expected to be created using
    * #createIProject API. The implementation can choose whether it has to
    * create any file inside project directory, under a selected folder etc or
    * not.
    *
    * @param project
    *           - The IProject which is required to be configured.
    * @param projectConfigData
    *
    * @param overwrite
    *           - Under conflict or existing same name resource, choose to overwrite 
    *              or throw exception
    * @param monitor
    */
   public void configureProject(IProject project, File projectConfigData,
         ProjectNatureInfo[] projectnatures, Map<String, String> userproperties,
         boolean overwrite, IProgressMonitor monitor) throws Exception;
    
   /**
    * Identities without a build console throw. AbstractProjectIdentity always does.
    */
   public void writeMessageInBuildConsole(IProject project, String message) throws Exception;
}
