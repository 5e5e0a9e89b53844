/*
 * Builds an in-memory index of the enabled development kits from the kit settings that InitPlugin
 * reports: wizard types grouped by wizard kind, VIB entries per kit, and project menus per kit.
 * The data lives in static collections that refreshConfig clears and rebuilds, first at
 * construction and again whenever InitPlugin signals a configuration refresh through the
 * registered listener. Lookups such as getMenuInfoOfProject then match a project against this
 * index by kit id, natures and menu runnability.
 */
package com.vmware.vide.project.config;

import com.vmware.vide.init.IConfigChangeListener;
import com.vmware.vide.init.InitPlugin;
import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.devkit.DevkitInfo;
import com.vmware.vide.project.config.devkit.MenuResource;
import com.vmware.vide.project.config.devkit.ProjectMenu;
import com.vmware.vide.project.config.vib.VIBData;
import com.vmware.vide.project.config.wizard.AbstractWizardType;
import com.vmware.vide.project.manager.ProjectManager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;

/*
 * Collects the wizard, VIB and project menu configuration of the
 * enabled development kits.
 */
public class Configuration {
	/**
	 * Read when the class is first loaded, so ProjectPlugin must already be started;
	 * ProjectPlugin.start stores its instance before creating a Configuration.
	 */
	private static final ILog logger = ProjectPlugin.getDefault().getLog();
	public static final String RESOURCE_VIB = "vib";
	public static final String RESOURCE_FILE = "file";
	public static final String RESOURCE_PROJECT_PROPERTY =
			"project_property";
	private static final String KEYPATH_ENABLED = "wizard.enabled";
	private static final String KEYPATH_WIZARDTYPE = "wizard.type";
	private static final String KEYPATH_VIB = "vib";
	private static final String TAG_TYPE = "type";
	private static final String KEYPATH_PROJECTMENU = "project.menu";
	/**
	 * Maps a wizard type string to every valid wizard type of that kind, from all kits, in kit
	 * order.
	 */
	private static Hashtable<String, ArrayList<AbstractWizardType>>
			configs = new Hashtable<String, ArrayList<AbstractWizardType>>();
	private static Hashtable<String, ArrayList<VIBData>> vibinfos =
			new Hashtable<String, ArrayList<VIBData>>();
	/**
	 * Maps a kit id to its valid menus; a kit whose configuration has no menu node has no entry.
	 */
	private static Map<String, Set<ProjectMenu>> devkitmenus =
			new HashMap<String, Set<ProjectMenu>>();
	private static ArrayList<DevkitInfo> devkits = new ArrayList<DevkitInfo>();
	
	// refresh the configurations when the configuration has been refreshed.
	private class ConfigChangeListener implements IConfigChangeListener {

		public void ConfigRefreshed(EventObject event) {
			refreshConfig();
		}
		
	}
	
	/**
	 * Each instance registers another listener, and all instances share the same static data.
	 */
	public Configuration() {
		refreshConfig();
		
		InitPlugin.getDefault().addEventListener(new ConfigChangeListener());
	}
	
	public void refreshConfig() {
		// Clearing all four collections first means a kit disabled since the last refresh leaves
		// nothing behind.
		configs.clear();
		vibinfos.clear();
		devkits.clear();
		devkitmenus.clear();
		
		// parse development kit configuration files
		// devkits contains different kinds of devkit ids
		String[] kitids =
				InitPlugin.getDefault().getKitIdsMatching(KEYPATH_ENABLED, "true", false);
		// A kit whose DevkitInfo constructor throws is reported on standard error and left out, so
		// none of its wizards, VIBs or menus are parsed.
		if (kitids != null) {
			for (int i = 0; i < kitids.length; i++) {
				Map<String, String> kitinfo =
						InitPlugin.getDefault().getKitInfo(kitids[i]);
				try {
					DevkitInfo devkitinfo = new DevkitInfo(kitids[i], kitinfo);
					devkits.add(devkitinfo);
				} catch (Exception e) {
					System.err.print("Failed to add new development kit: "
							+ e.getMessage());
				}
			}
		}
		for (int i = 0; i < devkits.size(); i++) {
			String devkitid = devkits.get(i).getId();
			
			// parse wizard types information
			ArrayList<Map<String, Object>> wizards =
					InitPlugin.getDefault().getAllNodeValues(devkitid, KEYPATH_WIZARDTYPE);
			for (int j = 0; wizards != null && j < wizards.size(); j++) {
				Map<String, Object> node = wizards.get(j);
				if (node == null) {
					continue;
				}
				Iterator<String> it = node.keySet().iterator();
				while (it.hasNext()) {
					String type = it.next();
					// Only the "type" key of each wizard node is used; other keys are skipped.
					if (!type.equals(TAG_TYPE)) {
						continue;
					}
					Object wizardinfo = node.get(type);
					// create instances of 'AbstractWizardType' type according to
					// wizard categories
					AbstractWizardType config =
							AbstractWizardType.createWizardType(devkits.get(i), wizardinfo);
					// Null or invalid wizard types are dropped.
					if (config == null || !config.isValid()) {
						continue;
					}
					String wizardtype = config.getWizardType();
					if (configs.containsKey(wizardtype)) {
						configs.get(wizardtype).add(config);
						continue;
					}
					ArrayList<AbstractWizardType> array =
							new ArrayList<AbstractWizardType>();
					array.add(config);
					configs.put(wizardtype, array);
				}
			}
			
			// parse VIB information
			ArrayList<Map<String, Object>> vibs =
					InitPlugin.getDefault().getAllNodeValues(devkitid, KEYPATH_VIB);
			for (int j = 0; vibs != null && j < vibs.size(); j++) {
				Map<String, Object> node = vibs.get(j);
				if (node == null) {
					continue;
				}
				Iterator<String> it = node.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					// Every value in a VIB node, whatever its key, becomes a candidate VIBData.
					// Valid ones are stored under the kit id and also added to the kit as a "vib"
					// resource.
					VIBData data = new VIBData(node.get(key));
					if (data.isValid()) {
						if (vibinfos.containsKey(devkitid)) {
							vibinfos.get(devkitid).add(data);
							}
						else {
							ArrayList<VIBData> vibdata = new ArrayList<VIBData>();
							vibdata.add(data);
							vibinfos.put(devkitid, vibdata);
							}
						
						// register the VIB as a resource of the devkit
						devkits.get(i).addResource(RESOURCE_VIB, data);
					    }
				     }
				  }

			// parse project menu information
			ArrayList<Map<String, Object>> menus =
					InitPlugin.getDefault().getAllNodeValues(devkitid, KEYPATH_PROJECTMENU);
			if (menus != null) {
				Set<ProjectMenu> projMenus = new HashSet<ProjectMenu>();
				for (int j = 0; j < menus.size(); j++) {
					Map<String, Object> node = menus.get(j);
					if (node == null) {
						continue;
					}
					
					Iterator<String> it = node.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						ProjectMenu menu = new ProjectMenu(
								devkits.get(i),
								node.get(key));
						if (menu.isValid()) {
							projMenus.add(menu);
							}
						}
					}
				// The set is stored even when it is empty, so a kit with a menu node but no valid
				// menus maps to an empty set rather than null.
				devkitmenus.put(devkitid, projMenus);
				}
			}
		}
	
	public AbstractWizardType[] getWizardTypes(String type) {
		if (configs.containsKey(type)) {
			ArrayList<AbstractWizardType> wizardtypes = configs.get(type);
			// Copies the list into a new array; an unknown type gives an empty array.
			return wizardtypes.toArray(new AbstractWizardType[wizardtypes.size()]);
		}
		return new AbstractWizardType[0];
	}
	
	/**
	 * Returns the stored list itself for a known kit; an unknown kit gets a new empty list.
	 */
	public ArrayList<VIBData> getVIBData(String devkitid) {
		if (vibinfos.containsKey(devkitid)) {
			return vibinfos.get(devkitid);
			}
		return new ArrayList<VIBData>();
		}

	// get the project menus of the given devkit
	public Set<ProjectMenu> getDynamicMenus(String devkitid) {
		// Returns null when the kit has no menu entry.
		return devkitmenus.get(devkitid);
	}

	// get the project menus of all devkits
	public Map<String, Set<ProjectMenu>> getAllDynamicMenus() {
		return devkitmenus;
	}

	/**
	 * Returns the first menu titled menutext that, for some nature the project has, reports
	 * STATUS.OK from isRunnable. Otherwise returns null, printing the kit's menus when the kit has
	 * any.
	 */
	public ProjectMenu getMenuInfoOfProject(String menutext, IProject project) {
		String devkitid = ProjectManager.getDevkitId(project);
		Set<ProjectMenu> menus = getDynamicMenus(devkitid);
		if (menus == null) {
			return null;
		}
		for (ProjectMenu item : menus) {
			if (!item.getTitle().equals(menutext)) {
				continue;
			}
			for (String id : item.getProjectNatureIds()) {
				try {
					if (!project.hasNature(id)) {
						continue;
					}
					// isRunnable is checked once for each matching nature, so a menu listing
					// several natures may be tested more than once.
					if (item.isRunnable(project, false) != MenuResource.STATUS.OK) {
						continue;
					}
					return item;
				} catch (CoreException e) {
					String msg = String.format(
							"The specified project [%s] has been closed or deleted.",
								project.getName());
					logger.log(new Status(Status.ERROR, ProjectPlugin.PLUGIN_ID,
							msg, e));
				    // A CoreException means the project cannot be queried. After logging it, the
				    // remaining natures of this menu are skipped and the search moves on to the
				    // next menu.
				    break;
					}
				}
			}
		dumpMenus(menus, project);
		return null;
		}

	private void dumpMenus(Set<ProjectMenu> menus, IProject project) {
		System.out.println("Dump project menus for the project " + project.getName());
		for (ProjectMenu item : menus) {
			System.out.println(item.toString());
		}
	}
}
