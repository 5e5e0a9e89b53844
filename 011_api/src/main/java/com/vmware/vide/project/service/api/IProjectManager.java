package com.vmware.vide.project.service.api;

import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * This interface encapsulates project specific functionality.
 * <p>
 * Contributors to the "com.vmware.vide.project.service.ProjectManagerService" extension point are expected to provide
 * implementation of this interface and also specify a version number as part of the contribution. When requested by
 * the users for an implementation of IProjectManager, the one with the highest version is chosen as the actual
 * instance to be used. This way, contributors are expected to increment the version number when their implementation of
 * IProjectManager changes. 
 */
public interface IProjectManager {

	/**
	 * Reads one property of the given project; getAllProjectProperties returns every property as
	 * name-value pairs.
	 */
	public String getProjectProperty(final IProject resource, String property);

	public Map<String, String> getAllProjectProperties(final IProject resource);

	public String getDevkitId(final IProject resource);

	/**
	 * Takes the project by name, unlike the other lookups, which take an IProject.
	 */
	public String getFirstDevkitConfigValue(String projectName, String xPath);

	public String replaceContent(String key, Map<String, String> target);
}
