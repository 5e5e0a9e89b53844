/*
 * Gives access to project properties through one ProjectStorage per project, created on first use
 * and cached in a map. The IProjectStorage methods all target the vmwbproject section, while the
 * section-aware methods accept any section id. A storage with no valid document is not cached, so
 * each call tries to create it again; reads then return an empty map and writes return false.
 */
package com.vmware.vide.project.manager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

public class ProjectStorageManager implements IProjectStorage {

	/**
	 * Section id used by the IProjectStorage methods; it also becomes the section's element name
	 * in the file.
	 */
	public static String ID_PROJECTSECTION = "vmwbproject";
	private static ProjectStorageManager storagemanager = new ProjectStorageManager();
	private Map<IProject, ProjectStorage> projectstorages;

	public static ProjectStorageManager getDefault() {
		return storagemanager;
	}

	public ProjectStorageManager() {
		super();
		this.projectstorages = new HashMap<IProject, ProjectStorage>();
	}

	@Override
	public boolean isProjectStorageAvailable() {
		return true;
	}

	@Override
	public Map<String, String> getAllProjectProperties(IProject project) {
		return getAllProperties(project, ID_PROJECTSECTION);
	}

	@Override
	public boolean putProjectProperties(IProject project,
			Map<String, String> properties, boolean overwrite) {
		return putProperties(project, ID_PROJECTSECTION, properties, overwrite);
	}

	@Override
	public String getProjectProperty(IProject project, String key) {
		return getProperty(project, ID_PROJECTSECTION, key);
	}

	@Override
	public boolean putProjectProperty(IProject project, String key,
			String value, boolean overwrite) {
		return putProperty(project, ID_PROJECTSECTION, key, value, overwrite);
	}

	/**
	 * Returns null when the key is absent or no storage could be created for the project.
	 */
	public String getProperty(IProject project, String sectionid, String key) {
		Map<String, String> properties = getAllProperties(project, sectionid);
		if (properties.containsKey(key)) {
			return properties.get(key);
		}
		return null;
	}

	public Map<String, String> getAllProperties(IProject project,
			String sectionid) {
		ProjectStorage storage = getProjectStorage(project);
		if (storage != null) {
			return storage.getAllProperties(project, sectionid);
		}
		return new HashMap<String, String>();
	}

	/**
	 * Wraps the single pair in a map, so it follows the same skip and overwrite rules as a bulk
	 * put and rewrites the whole file.
	 */
	public boolean putProperty(IProject project, String sectionid, String key,
			String value, boolean overwrite) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(key, value);
		return putProperties(project, sectionid, properties, overwrite);
	}

	public boolean putProperties(IProject project, String sectionid,
			Map<String, String> properties, boolean overwrite) {
		ProjectStorage storage = getProjectStorage(project);
		if (storage != null) {
			return storage
					.putProperties(project, sectionid, properties, overwrite);
		}
		return false;
	}

	/**
	 * Only storages that report a valid document are cached; for a failing project, a new
	 * ProjectStorage, and with it a file parse, is attempted on every call.
	 */
	private ProjectStorage getProjectStorage(IProject project) {
		if (projectstorages.containsKey(project)) {
			return projectstorages.get(project);
		}
		ProjectStorage storage = new ProjectStorage(project);
		if (storage.isStorageValid()) {
			projectstorages.put(project, storage);
			return storage;
		}
		return null;
	}
}
