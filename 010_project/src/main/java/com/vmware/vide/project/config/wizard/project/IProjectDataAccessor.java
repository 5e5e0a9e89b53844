package com.vmware.vide.project.config.wizard.project;

import java.io.File;
import java.util.Map;

/**
 * Gives a project property access to the project data being built.
 */
public interface IProjectDataAccessor {
   File getFirstFindProjectFile();

   Map<String, String> getCurrentProperties();
}
