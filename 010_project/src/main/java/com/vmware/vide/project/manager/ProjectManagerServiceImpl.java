/*
 * Serves the IProjectManager service by forwarding each call to InitPlugin, ProjectManager or
 * Utils; only the devkit id lookup adds a check of its own.
 */
package com.vmware.vide.project.manager;

import com.vmware.vide.init.InitPlugin;
import com.vmware.vide.project.service.api.IProjectManager;
import com.vmware.vide.project.utils.Utils;

import java.util.Map;

import org.eclipse.core.resources.IProject;

public class ProjectManagerServiceImpl implements IProjectManager {

	public String getFirstDevkitConfigValue(String devkitID, String nodePath) {
		return InitPlugin.getDefault().getFirstConfigValue(devkitID, nodePath);
	}
	
	public String getProjectProperty(IProject project, String propertyName) {
		return ProjectManager.getProjectProperty(project, propertyName);
	}

	public Map<String, String> getAllProjectProperties(IProject project) {
		return ProjectManager.getAllProjectProperties(project);
	}

	/**
	 * Projects without the devkit nature get null before any cached or stored devkit description
	 * is consulted.
	 */
	public String getDevkitId(IProject project) {
		if (!ProjectManager.getDefault().hasProjectNature(project,
				ProjectManager.NATUREID_DEVKITPROJECT)) {
			return null;
		}
		return ProjectManager.getDevkitId(project);
	}

	public String replaceContent(String str, Map<String,String> properties) {
		return Utils.replaceContent(str, properties);
	}

}
