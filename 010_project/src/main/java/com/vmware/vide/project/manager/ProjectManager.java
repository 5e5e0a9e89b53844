/*
 * Central access point for project natures, devkit descriptions, project identities and project
 * properties. Nature checks and edits go through the Eclipse project description. Property reads
 * and writes go to the ProjectDescription found for a project; when there is none, they give an
 * empty map, null or false. Devkit descriptions are cached in a static map keyed by project,
 * filled either when one is created or when a looked-up description turns out to be a devkit one.
 * Identities contributed to the projectidentity extension point are loaded on first request and
 * reused afterwards.
 */
package com.vmware.vide.project.manager;

import com.vmware.vide.project.ProjectPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class ProjectManager {

	/**
	 * Resolved when the class is loaded, so ProjectPlugin.getDefault() must already return an
	 * instance the first time ProjectManager is touched.
	 */
	private static final ILog logger = ProjectPlugin.getDefault().getLog();
	public static final String NATUREID_VPROJECT = "com.vmware.vide.core.vnature";
	public static final String NATUREID_DEVKITPROJECT = "com.vmware.vide.core.devkitnature";

	private static final String EXTPOINT_PROJECTIDENTITY = "projectidentity";
	/**
	 * Maps a project nature id to its identity. It is null until findProjectIdentities first runs
	 * and is never reset afterwards, so the registry is read only once.
	 */
	private HashMap<String, AbstractProjectIdentity> projectidentities;
	private static ProjectManager projectmanager = new ProjectManager();
	/**
	 * Static cache shared by all callers; nothing here removes entries, so a description stays
	 * tied to its IProject once stored.
	 */
	private static HashMap<IProject, DevkitProjectDescription> devkitProjectDescriptions = new HashMap<IProject, DevkitProjectDescription>();

	public static ProjectManager getDefault() {
		return projectmanager;
	}

	/**
	 * If the project already has the nature, returns the cached or looked-up devkit description,
	 * which is null when the existing description is not a devkit one. Otherwise it builds a new
	 * DevkitProjectDescription and caches it. An IllegalArgumentException from that constructor is
	 * logged and null is returned.
	 */
	public ProjectDescription createVMwareDevkitProjectNature(IProject project,
			String natureid, String devkitid, String type) {
		DevkitProjectDescription desc = null;
		if (hasProjectNature(project, natureid)) {
			desc = getDevkitProjectDescription(project);
		} else {
			try {
				desc = new DevkitProjectDescription(project, natureid, devkitid, type);
				devkitProjectDescriptions.put(project, desc);
			} catch (IllegalArgumentException e) {
				logger.log(new Status(Status.ERROR, "com.vmware.vide.project",
						e.getMessage()));
			}
		}
		return desc;
	}

	/**
	 * A null project or nature id gives false without touching the workspace. A CoreException from
	 * hasNature is logged and also reported as false.
	 */
	public boolean hasProjectNature(IProject project, String natureid) {
		if (project != null && natureid != null) {
			try {
				return project.hasNature(natureid);
			} catch (CoreException e) {
				logger.log(new Status(Status.ERROR, "com.vmware.vide.project",
						e.getMessage()));
			}
		}
		return false;
	}

	/**
	 * Appends the nature after the existing ones and writes the description back; a nature that is
	 * already present counts as success. Example: natures [a, b] plus c become [a, b, c]. A
	 * CoreException while reading or writing the description is logged and gives false.
	 */
	public boolean addProjectNature(IProject project, String natureid) {
		try {
			// Check if the nature is already added.
			if (project.hasNature(natureid)) {
				return true;
			}
			IProjectDescription description = project.getDescription();
			String[] natures = description.getNatureIds();
			String[] newnatures = new String[natures.length + 1];
			System.arraycopy(natures, 0, newnatures, 0, natures.length);
			newnatures[natures.length] = natureid;
			description.setNatureIds(newnatures);
			// Only this call applies the change; getDescription hands back a description that must
			// be set again for the edited nature list to reach the project.
			project.setDescription(description, null);
			return true;
		} catch (CoreException e) {
			logger.log(new Status(Status.ERROR, "com.vmware.vide.project",
					e.getMessage()));
			return false;
		}
	}

	/**
	 * A missing nature counts as success. Otherwise the array is copied around the first match:
	 * removing b from [a, b, c] copies [a], then [c], into a two-slot array, giving [a, c]. False
	 * comes back after a logged CoreException or when the loop finds no match.
	 */
	public boolean removeProjectNature(IProject project, String natureid) {
		try {
			// Check if the nature does not exist
			if (!project.hasNature(natureid)) {
				return true;
			}

			// remove the nature
			IProjectDescription description = project.getDescription();
			String[] natures = description.getNatureIds();
			for (int i = 0; i < natures.length; ++i) {
				if (natureid.equals(natures[i])) {
					String[] newnatures = new String[natures.length - 1];
					System.arraycopy(natures, 0, newnatures, 0, i);
					System.arraycopy(natures, i + 1, newnatures, i,
							natures.length - i - 1);
					description.setNatureIds(newnatures);
					project.setDescription(description, null);
					return true;
				}
			}
		} catch (CoreException e) {
			logger.log(new Status(Status.ERROR, "com.vmware.vide.project",
					e.getMessage()));
		}
		return false;
	}

	/**
	 * The map is assigned before the scan, so an exception midway keeps the entries read so far
	 * and later calls do not retry. Each element gives a projectnatureid key, an optional name
	 * that overrides the identity's own, and a class built through createExecutableExtension.
	 * Objects that are not AbstractProjectIdentity, or whose isValid is false, are dropped. A
	 * later element with the same nature id replaces an earlier one.
	 */
	public Map<String, AbstractProjectIdentity> findProjectIdentities() {
		if (projectidentities == null) {
			projectidentities = new HashMap<String, AbstractProjectIdentity>();
			try {
				IExtensionPoint extension = Platform.getExtensionRegistry()
						.getExtensionPoint("com.vmware.vide.project",
								EXTPOINT_PROJECTIDENTITY);
				if (extension != null) {
					for (IExtension e : extension.getExtensions()) {
						for (IConfigurationElement ce : e
								.getConfigurationElements()) {
							String natureid = ce
									.getAttribute("projectnatureid");
							String name = ce.getAttribute("name");
							Object obj = ce.createExecutableExtension("class");
							if (obj instanceof AbstractProjectIdentity) {
								AbstractProjectIdentity identity = (AbstractProjectIdentity) obj;
								if (name != null) {
									identity.setName(name);
								}
								if (identity.isValid()) {
									projectidentities.put(natureid, identity);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.log(new Status(Status.ERROR, "com.vmware.vide.project",
						e.getMessage()));
			}
		}
		return projectidentities;
	}

	public static ProjectDescription getProjectDescription(IProject project) {
		return ProjectDescription.getProjectDescription(project);
	}

	public static String getDevkitId(IProject project) {
		DevkitProjectDescription desc = getDefault()
				.getDevkitProjectDescription(project);
		if (desc != null) {
			return desc.getDevkitId();
		}
		return null;
	}

	/**
	 * Only devkit descriptions are cached. A non-devkit or missing description returns null and is
	 * looked up again on every call.
	 */
	private DevkitProjectDescription getDevkitProjectDescription(
			IProject project) {
		if (devkitProjectDescriptions.containsKey(project)) {
			return devkitProjectDescriptions.get(project);
		}
		ProjectDescription projectDesc = getProjectDescription(project);
		if (projectDesc != null
				&& projectDesc instanceof DevkitProjectDescription) {
			devkitProjectDescriptions.put(project,
					(DevkitProjectDescription) projectDesc);
			return (DevkitProjectDescription) projectDesc;
		}
		return null;
	}

	/**
	 * Gives a fresh empty map rather than null when the project has no description, so callers can
	 * iterate the result directly.
	 */
	public static Map<String, String> getAllProjectProperties(IProject project) {
		ProjectDescription projdesc = getProjectDescription(project);
		if (projdesc != null) {
			return projdesc.getAllProperties();
		}
		return new HashMap<String, String>();
	}

	public static String getProjectProperty(IProject project, String property) {
		ProjectDescription projdesc = getProjectDescription(project);
		if (projdesc != null) {
			return projdesc.getProperty(property);
		}
		return null;
	}

	/**
	 * Returns false when the project has no description; otherwise returns whatever the
	 * description's putProperties reports.
	 */
	public static boolean putProjectProperties(IProject project,
			Map<String, String> properties, boolean overwrite) {
		ProjectDescription projdesc = getProjectDescription(project);
		if (projdesc != null) {
			return projdesc.putProperties(properties, overwrite);
		}
		return false;
	}

	public static boolean putProjectProperty(IProject project, String property,
			String value, boolean overwrite) {
		ProjectDescription projdesc = getProjectDescription(project);
		if (projdesc != null) {
			return projdesc.putProperty(property, value, overwrite);
		}
		return false;
	}

	/**
	 * A null or empty id returns null without loading the registry. Any other id triggers the lazy
	 * load through the singleton.
	 */
	public final static AbstractProjectIdentity getProjectIdentity(String id) {
		if (id != null && !id.isEmpty()) {
			Map<String, AbstractProjectIdentity> identities = projectmanager
					.findProjectIdentities();
			if (identities != null && identities.containsKey(id)) {
				return identities.get(id);
			}
		}
		return null;
	}

	/**
	 * Returns the identity of the first of the project's natures, in description order, that has a
	 * registered identity. Example: natures [x, y] with an identity registered only for y return
	 * y's identity. Returns null when none match or the description cannot be read.
	 */
	public static AbstractProjectIdentity findProjectIdentity(IProject project) {
		try {
			String[] natureids = project.getDescription().getNatureIds();
			Map<String, AbstractProjectIdentity> identities = projectmanager
					.findProjectIdentities();
			for (String natureid : natureids) {
				if (identities.containsKey(natureid)) {
					return identities.get(natureid);
				}
			}
		} catch (CoreException e) {
			logger.log(new Status(Status.ERROR, "com.vmware.vide.project",
					e.getMessage()));
		}
		return null;
	}
}
