/*
 * A project description for devkit projects that also records the devkit id and type. Each value
 * is written both to the project's configuration storage and to an Eclipse persistent property.
 * The getters read the persistent property first and refill it from storage when it is absent.
 */
package com.vmware.vide.project.manager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class DevkitProjectDescription extends ProjectDescription {
   public final static String PROJECTTYPE_DEVKIT = "com.vmware.vide.core.vproj.devkit";

   private static final String PROPERTY_DEVKITID = "DEVKIT_ID";
   private static final String PROPERTY_DEVKITTYPE = "DEVKIT_TYPE";

   /**
    * Besides the base vnature added by the superclass, every instance also adds the devkit nature
    * to the project.
    */
   public DevkitProjectDescription(IProject project) {
      super(project);
      ProjectManager.getDefault().addProjectNature(project,
            "com.vmware.vide.core.devkitnature");
   }

   public DevkitProjectDescription(IProject project, String natureid,
         String devkitid, String devkittype) {
      this(project);
      // A null or empty nature id, devkit id or devkit type is skipped, so only supplied values
      // are stored.
      if (natureid != null && !natureid.isEmpty()) {
         ProjectManager.getDefault().addProjectNature(project, natureid);
      }
      if (devkitid != null && !devkitid.isEmpty()) {
         // The storage write does not overwrite an existing value, but the persistent property is
         // set regardless. The two copies can therefore differ.
         this.putProperty(PROPERTY_DEVKITID, devkitid, false);
         try {
            this.getProject().setPersistentProperty(
                  new QualifiedName("com.vmware.vide.project", PROPERTY_DEVKITID),
                  devkitid);
         } catch (CoreException e) {
         }
      }
      if (devkittype != null && !devkittype.isEmpty()) {
         this.putProperty(PROPERTY_DEVKITTYPE, devkittype, false);
         try {
            this.getProject().setPersistentProperty(
                  new QualifiedName("com.vmware.vide.project",
                        PROPERTY_DEVKITTYPE), devkittype);
         } catch (CoreException e) {
         }
      }
   }

   public String getDevkitId() {
      String id = null;
      try {
         id = this.getProject().getPersistentProperty(
               new QualifiedName("com.vmware.vide.project", PROPERTY_DEVKITID));
      } catch (CoreException e) {

      }

      // A missing persistent property is filled from configuration storage and written back, so
      // later calls read the cached value. A CoreException during that write is printed, not
      // thrown.
      if (id == null) {
         id = getProperty(PROPERTY_DEVKITID);
         try {
            this.getProject().setPersistentProperty(
                  new QualifiedName("com.vmware.vide.project", PROPERTY_DEVKITID),
                  id);
         } catch (CoreException e) {
            e.printStackTrace();
         }
      }

      return id;
   }

   public String getDevkitType() {
      String t = null;
      try {
         t = this.getProject().getPersistentProperty(
               new QualifiedName("com.vmware.vide.project", PROPERTY_DEVKITTYPE));
      } catch (CoreException e) {

      }

      if (t == null) {
         t = getProperty(PROPERTY_DEVKITTYPE);
         try {
            this.getProject()
                  .setPersistentProperty(
                        new QualifiedName("com.vmware.vide.project",
                              PROPERTY_DEVKITTYPE), t);
         } catch (CoreException e) {
            e.printStackTrace();
         }
      }

      return t;
   }

}
