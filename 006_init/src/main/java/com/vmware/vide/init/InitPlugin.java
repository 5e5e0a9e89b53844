/*
 * Activates the plug-in under OSGi and fronts one configuration object. start records the bundle
 * context and the running instance in static fields and builds a fresh vIDEConfigInfo. Nearly
 * every public method then forwards its kit id and dot-separated key path unchanged to that
 * object. Because the configuration object is static, all callers share it, and every forwarding
 * method throws a NullPointerException if called before start has run. getRootInstallPath does
 * extra work of its own, resolving variables in one configuration value, and a private routine
 * prints the results of a series of lookups against the "ddk" kit.
 */
package com.vmware.vide.init;

import com.vmware.vide.utils.local.VMWBConfig;
import com.vmware.vide.utils.symbol.Variable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The activator class controls the plug-in life cycle
 */
public class InitPlugin extends AbstractUIPlugin {

	/**
	 * Returned by getRootInstallPath when the kit has no system.rootinstallpath value, so callers
	 * get an empty string instead of null.
	 */
	private static final String EMPTY_STR = "";
	// The plug-in ID
	public static final String PLUGIN_ID = "com.vmware.vide.init";
	/**
	 * Key names, as plain strings, for the descriptive fields of a kit.
	 */
	public static final String INFO_TITLE = "title";
	public static final String INFO_NAME = "name";
	public static final String INFO_VERSION = "version";
	public static final String INFO_TYPE = "type";
	public static final String INFO_DESCRIPTION = "description";
	public static final String INFO_PROJECTIDENTITY = "projectidentity";

	/**
	 * Static so the class-level getContext can return it; set on start and left unchanged by stop.
	 */
	private static BundleContext bundleContext = null;

	public static final boolean TestModeOn = false;

	// The shared instance
	private static InitPlugin plugin;
	/**
	 * Shared by all instances and replaced with a new object on each start; null until the first
	 * start, so every forwarding method fails before then.
	 */
	private static vIDEConfigInfo cfginfo = null;
	/**
	 * Per-instance cache filled on first use by getInitPluginVersionStringMMM.
	 */
	private String initPluginVersionMMM = null;

	/**
	 * The constructor
	 */
	public InitPlugin() {

	}

	@Override
	public void start(BundleContext context) throws Exception {
		// Assigned before super.start, so a static getContext call made while the superclass
		// starts already sees this context.
		bundleContext = context;
		super.start(context);
		plugin = this;

		// Created after plugin is set, so getDefault already returns this instance while the
		// configuration object is being constructed.
		cfginfo = new vIDEConfigInfo();

	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Only the instance is cleared: getDefault returns null afterwards, while getContext and
		// the configuration object keep their last values.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the bundle context
	 * 
	 * @return the bundle context
	 */
	public static BundleContext getContext() {
		return bundleContext;
	}

	/**
	 * returns an instance of InitPlugin
	 * @return
	 */
	public static InitPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the major, minor and micro of the version of the plugin in a
	 * string.
	 * 
	 * @return
	 */
	public String getInitPluginVersionStringMMM() {
		if (initPluginVersionMMM == null) {
			// Computed once and cached. The qualifier is dropped, so a bundle version of
			// 2.1.0.beta gives "2.1.0".
			Version v = getBundle().getVersion();
			initPluginVersionMMM = String.format("%d.%d.%d",
					v.getMajor(), v.getMinor(), v.getMicro());
		}
		return this.initPluginVersionMMM;
	}

	/**
	 * Returns the configuration info. The main part of this plugin. 
	 * @return vIDEConfigInfo
	 */
	public vIDEConfigInfo getConfigInfo() {
		return cfginfo;
	}
	
	public void refreshAll() {
		cfginfo.refreshAll();
	}
	/*
	 * All the functions below will call the corresponding function from
	 * vIDEConfigInfo
	 */
	public String[] getKitIds() {
		return cfginfo.getKitIds();
	}

	public Map<String, String> getKitInfo(String kitid) {
		return cfginfo.getKitInfo(kitid);

	}
	public Map<String, File> getConfigFiles() {
		return cfginfo.getConfigFiles();
	}

	/**
	 * Fetches the whole kit-to-file map on each call and returns null, not an exception, when the
	 * kit id is not a key in it.
	 */
	public File getConfigFile(String kitid) {
		Map<String, File> cfgfiles = getConfigFiles();
		if (cfgfiles.containsKey(kitid)) {
			return cfgfiles.get(kitid);
		}
		return null;
	}

	public String[] getKitIdsMatching(String keypath, String expectedvalue,
			boolean casesensitive) {
		return cfginfo.getKitIdsMatching(keypath, expectedvalue, casesensitive);
	}

	public String getFirstConfigValue(String kitid, String keypath) {

		return cfginfo.getFirstConfigValue(kitid, keypath);
	}

	public boolean isFirstConfigValue(String kitid, String keypath,
			String value, boolean casesensitive) {
		return cfginfo.isFirstConfigValue(kitid, keypath, value, casesensitive);
	}

	public Map<String, String> getConfigValueFromKeys(String kitid,
			String[] keypaths) {
		// Despite the shorter name, this forwards to getFirstConfigValueFromKeys.
		return cfginfo.getFirstConfigValueFromKeys(kitid, keypaths);
	}

	public int getConfigCount(String kitid, String keypath) {
		return cfginfo.getConfigCount(kitid, keypath);
	}

	public String getConfigValueByIndex(String kitid, String parentkeypath,
			String nodename, int index) {
		return cfginfo.getConfigValueByIndex(kitid, parentkeypath, nodename,
				index);
	}

	public Map<String, String> getChildrenNodeValuesByIndex(String kitid,
			String parentkeypath, int index) {
		return cfginfo.getChildrenNodeValuesByIndex(kitid, parentkeypath, index);

	}

	public Map<String, String> getAttributes(String kitid, String keypath) {
		return cfginfo.getAttributes(kitid, keypath);

	}


	public Node[] getConfigNode(String kitid, String keypath) {
		return cfginfo.getConfigNode(kitid, keypath);

	}

	public Document getConfigDocument(String kitid) {
		return cfginfo.getConfigDocument(kitid);
	}

	/**
	 * Still called by the private test routine below.
	 */
	@Deprecated
	public Map<String, String> getProjectNatureInfo(String kitid,
			String projnatureid) {
		return cfginfo.getProjectNatureInfo(kitid, projnatureid);
	}

	/**
	 * Returns the details of a project nature id in a list of
	 * Map<String,String>.
	 * 
	 * @param kitid
	 * @param projnatureid
	 * @return ArrayList<Map<String,String>> : Each instance of the array
	 *         corresponds to the options part of the node in the configuration
	 *         file. Each map contains key/value pairs from the configuration
	 *         file.
	 */
	public ArrayList<Map<String, String>> getProjectNatureOptions(String kitid,
			String projnatureid) {
		return cfginfo.getProjectNatureOptions(kitid, projnatureid);
	}

	public List<Map<String, String>> getProjectNaturePaths(String kitid,
			String projnatureid) {
		return cfginfo.getProjectNaturePaths(kitid, projnatureid);
	}

	public Map<String, String> getSystemOptions(String kitid) {
		return cfginfo.getSystemOptions(kitid);
	}

	public String getInstalledDevkitBuildNo(String kitid) {
		return cfginfo.getInstalledDevkitBuildNo(kitid);
	}

	public String getInstalledDevkitVersion(String kitid) {
		return cfginfo.getInstalledDevkitVersion(kitid);
	}

	public ArrayList<Map<String, Object>> getAllNodeValues(String kitid,
			String keypath) {
		return cfginfo.getAllNodeValues(kitid, keypath);
	}

	public void addEventListener(IConfigChangeListener listener) {
		cfginfo.addEventListener(listener);		
	}
	
	public void removeEventListener(IConfigChangeListener listener) {
		cfginfo.removeEventListener(listener);		
	}
	/**
	 * Get the config value of node rootinstallpath for particular kit-id
	 * corresponding to the key "system.rootinstallpath", replacing "INSTALL_DIR"
	 * with the current installation path and then the kit's system options.
	 * @param kitId
	 * @return
	 */
	public String getRootInstallPath(String kitId) {

		// A missing key returns EMPTY_STR at once, so no variable replacement is attempted.
		String configPath = cfginfo.getFirstConfigValue(kitId, "system.rootinstallpath");
		if(configPath == null)
			return EMPTY_STR;
		// get the actual installed location for the current workbench
		String installPath = VMWBConfig
				.getInstallDir();
		String afterReplace = "";
		// With an install directory, the raw value goes through two substitution passes: first the
		// two host variables, both mapped to the same directory, then the kit's system options.
		// For example, with /opt/wb as the install directory, a reference to INSTALL_DIR or
		// WORKBENCH_INSTALLED_PATH becomes /opt/wb in the first pass. Without an install
		// directory, only the second pass runs, on the raw value.
		if(installPath != null){
			Map<String,String> hostVars = new HashMap<String,String>();
			hostVars.put("INSTALL_DIR", installPath);
			hostVars.put("WORKBENCH_INSTALLED_PATH", installPath);
			afterReplace = Variable
					.replaceVariables(configPath, hostVars);
		}else
			afterReplace = configPath;
		// The kit's system options are applied to the output of the host pass, never the other way
		// round.
		return Variable.replaceVariables(afterReplace, cfginfo.getSystemOptions(kitId));
	}
	/*
	 * Exercises the configuration lookups and prints the results.
	 */
	private void testInitPlugin() {

		// Every single-kit lookup below targets this kit id, so the values printed depend on what
		// that kit's configuration holds.
		String defaultkitid = "ddk";
		// get available list of kits
		String[] kitids = cfginfo.getKitIds();
		System.out.println("[getId] "
				+ Integer.toString(kitids.length) + " kit(s) found");

		for (int i = 0; i < kitids.length; i++) {
			System.out.println("Kit Id:" + kitids[i]);
		}

		Map<String, File> files = getConfigFiles();

		System.out.println("[getConfigFiles] "
				+ Integer.toString(files.size()) + " configuration file(s) found");

		Iterator<String> itr = files.keySet().iterator();
		while (itr.hasNext()) {

			String keypath = itr.next();
			System.out.println(keypath + ":"
					+ files.get(keypath).getAbsolutePath());
		}

		// The same expected value is checked first against this path and then against one the
		// printed label marks as invalid, both case-insensitively, and the number of matching kits
		// is printed for each.
		String testkeypath = "codechecker.enabled";
		String value = "true";

		kitids = getKitIdsMatching(testkeypath, value, false);

		System.out.println("[getValidKitIds] keypath :"
				+ testkeypath + ", value=" + value + " :"
				+ Integer.toString(kitids.length) + " matched kitid(s) found");

		testkeypath = "codechecker.disabled";

		kitids = getKitIdsMatching(testkeypath, value, false);

		System.out
				.println("[getValidKitIds] keypath :"
						+ testkeypath
						+ ", value="
						+ value
						+ " :"
						+ Integer.toString(kitids.length)
						+ " matched kitid(s) found  (invalid keypath)");

		// Each path is looked up on its own; a missing value is printed as the word null.
		String[] testkeypaths = { "common.type",
				"system.rootinstallpath",
				"codechecker.togglemenu",
				"codechecker.vmwarecodechecker.execute.codecheckerpath",
				"wizard.importwizard.initdir" };

		for (int i = 0; i < testkeypaths.length; i++) {
			value = getFirstConfigValue(defaultkitid, testkeypaths[i]);

			System.out.println("[getFirstConfigValue] kitid:" + defaultkitid
					+ " keypath :" + testkeypaths[i] + "="
					+ ((value == null) ? "null" : value));

		}
		String[] othertestkeypaths = { "codechecker.togglemenu",
				"codechecker.execmenu", "codechecker.ccview",
				"codechecker.invalidkey" };

		// The last key path is an invalid one, as the printed label notes, so the number of values
		// found may be lower than the number of keys asked for.
		Map<String, String> values = this.getConfigValueFromKeys(
				defaultkitid, othertestkeypaths);

		String input = "[getConfigValueFromKeys] input :";

		// Each key is appended with a trailing comma, so the printed input list ends in a comma.
		for (int i = 0; i < othertestkeypaths.length; i++) {
			input = input.concat(othertestkeypaths[i] + ",");

		}
		System.out.println(input);
		System.out.println("[getConfigValueFromKeys] "
				+ Integer.toString(values.size())
				+ " value(s) found (invalid keypath)");

		itr = values.keySet().iterator();
		while (itr.hasNext()) {

			String keypath = itr.next();
			System.out.println(keypath + "="
					+ values.get(keypath));
		}

		testkeypath = "builder.makefile.buildtarget.menu";

		// Prints the attributes of the node at this path, not its value.
		values = getAttributes(defaultkitid, testkeypath);
		System.out.println("[getAttributes] keypath :"
				+ testkeypath + ", " + Integer.toString(values.size())
				+ " attribute(s) found");

		itr = values.keySet().iterator();
		while (itr.hasNext()) {

			String keypath = itr.next();
			System.out.println(keypath + "="
					+ values.get(keypath));
		}

		String natureid = "com.vmware.vide.core.ddknature";

		Map<String, String> natureinfo = getProjectNatureInfo(defaultkitid,
				natureid);
		System.out.println("[getProjectNatureInfo] natureid :" + natureid);

		itr = natureinfo.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			System.out.println(key + "="
					+ natureinfo.get(key));
		}

		testkeypath = "wizard.importwizard.importcategory";

		// The count bounds the loop below. With 3 nodes at this path, indexes 0, 1 and 2 each
		// fetch and print the child node values of one node.
		int count = getConfigCount(defaultkitid, testkeypath);
		System.out.println("[getConfigCount] " + testkeypath
				+ ":" + Integer.toString(count));
		for (int i = 0; i < count; i++) {
			values = getChildrenNodeValuesByIndex(defaultkitid, testkeypath, i);
			System.out.println("Index : " + Integer.toString(i));
			itr = values.keySet().iterator();
			while (itr.hasNext()) {

				String keypath = itr.next();
				System.out.println(keypath + "="
						+ values.get(keypath));
			}

		}
	}

}
