/*
 * Treats a file as available when its configured name refers to an existing path according to
 * java.io.File, with a relative name resolved against the JVM's current directory. A null name is
 * never available. createDefault creates nothing and reports OK.
 */
package com.vmware.vide.project.config.resource;

import com.vmware.vide.project.config.devkit.MenuResource;
import com.vmware.vide.project.utils.VIDEProjectException;

import java.io.File;

import org.eclipse.core.resources.IProject;

/*
 * Check whether the resource file is available.
 */
public class FileResource extends AbstractProjectResource {
   String filename;
   
   public FileResource(String filename) {
      this.filename = filename;
   }

   @Override
   public String getResourceId() {
      return "file";
   }
   
   @Override
   public MenuResource.STATUS createDefault(IProject project, int when, boolean ask)
         throws VIDEProjectException {
      return MenuResource.STATUS.OK;
   }

   @Override
   public boolean isAvailable(IProject project) {
      if (filename != null && new File(filename).exists()) {
         return true;
      }
      return false;
   }
}
