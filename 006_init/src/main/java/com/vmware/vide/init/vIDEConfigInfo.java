/*
 * Loads kit configuration XML files and answers queries about them. A base config resource shipped
 * with the class names a root directory and a filename regex, and supplies a kit element that acts
 * as a schema: only the elements and attributes it names are read from each kit file. Root
 * directories come from that base and from extension point contributions, and relative
 * contributions also supply bundle variables that are substituted into node values. Each valid kit
 * file becomes a ConfigRootNode keyed by its id plus filename version, holding a tree of
 * ConfigNode objects addressed by dot-separated key paths such as "project.projectnature".
 * refreshAll rebuilds all of this state and then notifies registered listeners.
 */
package com.vmware.vide.init;

import com.vmware.vide.utils.local.VMWBConfig;
import com.vmware.vide.utils.symbol.IVariableReplacer;
import com.vmware.vide.utils.symbol.MapVariableReplacer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.EventListenerList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class vIDEConfigInfo {
	private static final String EXTENSION_POINT_NEW_PROJECT_DIR = "com.vmware.vide.init.newProjectDir";
	private static final String TAG_EXTENSION_DIR = "dir";
	
	private static final String TAG_VIDECONFIG = "videconfig";
	private static final String TAG_CFGROOTPATH = "root";
	private static final String TAG_CFGFILEFORMAT = "fileformat";
	private static final String TAG_KIT = "kit";
	private static final String TAG_COMMON = "common";
	private static final String TAG_ID = "id";
	public static final String TAG_VERSION = "version";
	public static final String TAG_TYPE = "type";
	public static final String TAG_TITLE = "title";
	public static final String TAG_NAME = "name";
	public static final String TAG_PROJECTIDENTITY = "projectidentity";
	public static final String TAG_DESCRIPTION = "description";
	private static final String TAG_OPTION = "option";
	private static final String TAG_PATH = "path";

	
	private static final String KEYPATH_PROJECTNATURE = "project.projectnature";
	private static final String KEYPATH_SYSTEM = "system";
	private static final String RES_CONFIGFILE = "/resources/config-base.xml";
	/**
	 * Matches names ending in "-<n>.<n>.<n>_<n>.xml" and captures the version part; for example
	 * "kit-1.2.3_45.xml" yields "1.2.3_45", which getVersionByFilename stores and getId appends to
	 * the kit id.
	 */
	private static final String VERSIONED_CONFIGFILE_PATTERN = ".*-(\\d+\\.\\d+\\.\\d+_\\d+)\\.xml";
	private static final String OPT_INSTALLED_DEVKIT_BUILDNO = "INSTALLED_DEVKIT_BUILDNO";
	private static final String OPT_INSTALLED_DEVKIT_VERSION = "INSTALLED_DEVKIT_VERSION";
	private static final String OPT_INSTALLED_DEVKIT_RELEASE = "INSTALLED_DEVKIT_RELEASE";
	private static final String OPT_VERSIONED_DEVKIT_BUILDNO = "VERSIONED_DEVKIT_BUILDNO";
	private static final String OPT_VERSIONED_DEVKIT_VERSION = "VERSIONED_DEVKIT_VERSION";
	/**
	 * Separates alternatives in schema attribute and value lists and in os attributes, for example
	 * "lin:win".
	 */
	private static final String TOKEN_VALUE_SEPARATOR = ":";
	private static final String ATTR_OS = "os";
	private static final String KEY_BUNDLE_ID = "BUNDLE_ID";
	private static final String KEY_BUNDLE_PATH = "BUNDLE_PATH";
	private static final String KEY_BUNDLE_VERSION = "BUNDLE_VERSION";
	private static final String KEY_BUNDLE_VERSION_MMM = "BUNDLE_VERSION_MMM";
	private static final String KEY_BUNDLE_VERSION_QUALIFIER = "BUNDLE_VERSION_QUALIFIER";
	
	private File basecfgfile;
	private Document basedom;
	private Node basecfgnode;
	/**
	 * Regex read from the base config's fileformat element; when null or empty, every directory
	 * entry is taken as a config file.
	 */
	private String cfgfileformat;
	/**
	 * Directories scanned for kit files, filled by initialize from the base config and from the
	 * extension point.
	 */
	private List<Path> cfgrootpaths;
	private List<File> cfgfiles;
	
	/**
	 * Result of ConfigNode.verifyKey: FOUND when a key path equals a node's id, PARENT when the
	 * node's id is a prefix of it so the search goes on below, NOTFOUND otherwise.
	 */
	public enum NODEKEY {FOUND, NOTFOUND, PARENT};
	/** 
	 * This is mapping from the absolute path of a config file to the variable
	 * substitution information of the bundle whose extension point contributed it.
	 * */
	private final Map<String, Map<String, String>> configFilePathToBundleInfoMap = 
																new LinkedHashMap<String, Map<String, String>>();

	/**
	 * Valid kits keyed by ConfigRootNode.getId(); a later file with the same id replaces the
	 * earlier one.
	 */
	private Hashtable<String, ConfigRootNode> cfgrootnodes;
	
	/**
	 * Holds pairs of listener class and listener, walked by sendRefreshAllEvent.
	 */
	protected EventListenerList eventlistener = new EventListenerList();
	
	/**
	 * All scanning and parsing happens here; the problems the code checks for are printed to
	 * standard error and leave the object with fewer or no kits instead of throwing.
	 */
	public vIDEConfigInfo(){
		initialize();
	}
	
	/**
	 * Order matters: cfgfileformat must be read from the base config before the extension points
	 * are processed, because addInfoForBundle filters each contributed directory with it when
	 * recording bundle variables, and those variables must be recorded before the kit files are
	 * parsed so a replacer can be built per file. Resetting cfgrootnodes and cfgrootpaths first
	 * lets refreshAll rerun this method.
	 */
	private void initialize(){
		cfgrootnodes = new Hashtable<String, ConfigRootNode>();
		cfgrootpaths = new ArrayList<Path>();
		basecfgfile = getResource(RES_CONFIGFILE);
		
		// Empty branch: without the base resource, cfgrootpaths stays the empty list made above,
		// so only extension point directories can supply files, and the method stops at the
		// basedom check further down.
		if (basecfgfile == null || !basecfgfile.exists()){
			
		}else{
			basedom = parseXml(basecfgfile);
			if (basedom != null){
				String rootpath = getTextNodeValueFromDocument(basedom,
						TAG_VIDECONFIG, TAG_CFGROOTPATH);
				cfgfileformat = getTextNodeValueFromDocument(basedom,
						TAG_VIDECONFIG, TAG_CFGFILEFORMAT);
				cfgrootpaths = getConfigRootPaths(rootpath);
			}
		}
		// Relative contributions also fill configFilePathToBundleInfoMap as a side effect of this
		// call.
		List<Path> additionalRootPaths = getAdditionalRootPathsFromExtensionPoints();
		cfgrootpaths.addAll(additionalRootPaths);
		if (cfgrootpaths.isEmpty()) {
			System.err.println("unable to find the root path");
			return;
		}
		// Scans each root directory, not recursively, keeping entries whose name matches the
		// format regex.
		cfgfiles = getFilteredConfigFiles(cfgfileformat);
		if (cfgfiles.isEmpty()){
			return;
		}
		if (basedom == null){
			System.err.println("unable to find the base configuration information");
			return;
		}
		// Only the first kit element of the base config is used, as the schema for every kit file.
		final NodeList nodes = basedom
				.getElementsByTagName(TAG_KIT);
		if (nodes.getLength() > 0) {
			basecfgnode = nodes.item(0);
		}
		if (basecfgnode == null){
			System.err.println("unable to find the base configuration information");
			return;
		}
		for (File cfgfile : cfgfiles) {
			try {
				if (cfgfile.exists()){
					// Files with no recorded bundle map, such as those from absolute extension
					// paths, get a null replacer, so their node values are taken without
					// substitution.
					MapVariableReplacer replacer = null;
					final Map<String, String> nameValueMapForPlugin = 
									configFilePathToBundleInfoMap.get(cfgfile.getAbsolutePath());
					if (nameValueMapForPlugin != null) {
						replacer = new MapVariableReplacer(nameValueMapForPlugin);
					}
					// The kit file is parsed inside this constructor; isValid also requires a
					// non-empty id and the installed package check to have passed.
					ConfigRootNode rnode = new ConfigRootNode((IVariableReplacer)replacer, basecfgnode, cfgfile);
					if (!rnode.isValid()) {
						System.err.println("fail to parse configuration file "
								+ cfgfile);
						continue;
					}
					cfgrootnodes.put(rnode.getId(), rnode);
				}
			} catch (Exception e) {
				// An exception from one file only skips that file; the loop goes on with the rest.
				System.err.println("fail to parse configuration file "
						+ cfgfile);
				continue;
			}
		}
	}
	
	/**
	 * Order follows the Hashtable, not the order in which files were found.
	 */
	public String[] getKitIds() {
		return cfgrootnodes.keySet().toArray(new String[cfgrootnodes.size()]);
	}
	
	/**
	 * Returns the kit's cached summary map, or null for an unknown id.
	 */
	public Map<String, String> getKitInfo(String kitid){
		if (cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).getKitInfo();
		}
		return null;
	}
	
	public Map<String, File> getConfigFiles(){
		// Builds a fresh map from kit id to its source file, so changing it does not affect this
		// object.
		HashMap<String, File> cfgfiles = new HashMap<String, File>();
		Enumeration<String> e = cfgrootnodes.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			cfgfiles.put(key, cfgrootnodes.get(key).cfgfile);
		}
		return cfgfiles;
	}
	
	/**
	 * Compares each kit's first value at the key path; kits whose value there is empty or absent
	 * never match, and a null value matches nothing. Example: with kits A and B whose first values
	 * are "Linux" and "linux", value "linux" matches only B when case-sensitive and both
	 * otherwise.
	 */
	public String[] getKitIdsMatching(String keypath, String value, boolean casesensitive){
		ArrayList<String> ids = new ArrayList<String>();
		Map<String, String> values = getAllConfigValues(keypath);
		for (Map.Entry<String, String> e: values.entrySet()){
			if (casesensitive && e.getValue().equals(value) || !casesensitive && e.getValue().equalsIgnoreCase(value)){
				ids.add(e.getKey());
			}
		}
		return ids.toArray(new String[ids.size()]);
	}
	
	/**
	 * Returns "" both for an unknown kit and for a path with no node, so callers cannot tell these
	 * cases apart.
	 */
	public String getFirstConfigValue(String kitid, String keypath){
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).getFirstConfigValue(keypath);
		}
		return "";
	}
	
	/**
	 * False for a null or unknown kit id as well as for a mismatch; a missing node compares as "".
	 */
	public boolean isFirstConfigValue(String kitid, String keypath, String value, boolean casesensitive){
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			String firstvalue = cfgrootnodes.get(kitid).getFirstConfigValue(keypath);
			if (casesensitive && firstvalue.equals(value) 
					|| !casesensitive && firstvalue.equalsIgnoreCase(value)){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Only key paths with a non-empty first value appear in the map; an unknown kit gives an empty
	 * map.
	 */
	public Map<String, String> getFirstConfigValueFromKeys(String kitid, String[] keypaths){
		if (kitid != null &&cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).getFirstConfigValueFromKeys(keypaths);
		}
		return new HashMap<String, String>();
	}
	
	/**
	 * One value per node found at the path, after OS filtering at the last segment and in document
	 * order; an empty array for an unknown kit.
	 */
	public String[] getConfigValues(String kitid, String keypath){
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).getConfigValues(keypath);
		}
		return new String[0];
	}
	
	/**
	 * Maps each node value to that node's accepted attributes, so nodes sharing a value collapse
	 * into one entry with the last one kept; null for an unknown kit.
	 */
	public Map<String, Map<String, String>> getAllConfigValues(String kitid, String keypath){
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).getAllConfigValues(keypath);
		}
		return null;
	}
	
	public int getConfigCount(String kitid, String keypath){
		// Zero for an unknown kit or a path that finds nothing.
		return getConfigNodes(kitid, keypath).length;
	}
	
	public String getConfigValueByIndex(String kitid, String parentkeypath, String nodename, int index){
		// Takes the index-th node at the parent path and returns the first value of its child
		// named nodename; "" when the index is past the end or the child is missing. Example: with
		// two option nodes at "system.option", index 1 and nodename "name" read the second
		// option's name.
		ConfigNode[] nodes = getConfigNodes(kitid, parentkeypath);
		if (nodes.length > index){
			return nodes[index].getChildNodeValue(nodename, 0);
		}else{
			return "";
		}
	}
	
	public Map<String, String> getChildrenNodeValuesByIndex(String kitid, String parentkeypath, int index){
		// Child name to first OS-selected child value for the index-th node; null when the index
		// is past the end.
		ConfigNode[] nodes = getConfigNodes(kitid, parentkeypath);
		if (nodes.length > index){
			return nodes[index].getChildrenNodeValues();
		}else{
			return null;
		}		
	}
	
	public Map<String, String> getAttributes(String kitid, String keypath){
		// Accepted attribute values of the first node reached along the path: an empty map if the
		// path stops short, null if the kit is unknown or no top-level node matches.
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).getAttributes(keypath);
		}
		return null;
	}
	
	// this method will get the whole node value in a specified keypath, return in ArrayList format
	public ArrayList<Map<String, Object>> getAllNodeValues(String kitid, String keypath){
		// Each list entry is a one-entry map from node name to either its text, for a leaf, or a
		// nested list built the same way; null for an unknown kit.
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).getAllNodeValues(keypath);
		}
		return null;
	}
	
	public Node[] getConfigNode(String kitid, String keypath){
		// Exposes the kit file's own DOM elements for the nodes at the path, so changes to them
		// change the document held by that kit; an empty array for an unknown kit.
		ArrayList<Node> domnodes = new ArrayList<Node>();
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			ConfigNode[] nodes = getConfigNodes(kitid, keypath);
			if (nodes.length > 0){
				for (int i = 0 ; i < nodes.length; i++){
					domnodes.add(nodes[i].domnode);
				}
			}
		}
		return domnodes.toArray(new Node[domnodes.size()]);
	}
	
	public Document getConfigDocument(String kitid){
		// Returns the parsed kit document itself, not a copy; null for an unknown kit.
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).cfgdom;
		}
		return null;
	}
	
	private ConfigNode[] getConfigNodes(String kitid, String keypath){
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).getConfigNodes(keypath);
		}
		return new ConfigNode[0];
	}
	
	private Map<String, String> getAllConfigValues(String keypath) {
		// Collects, for each valid kit, its first non-empty value at the path keyed by kit id;
		// getKitIdsMatching compares against these.
		HashMap<String, String> info = new HashMap<String, String>();
		Enumeration<ConfigRootNode> e = cfgrootnodes.elements();
		while (e.hasMoreElements()){
			ConfigRootNode rootnode = e.nextElement();
			if (rootnode.isValid()){
				String value = rootnode.getFirstConfigValue(keypath);
				if (value !=null && !value.isEmpty()){
					info.put(rootnode.getId(), value);
				}
			}
		}
		return info;
	}
	
	public Map<String, ConfigNode[]> getAllConfigNodes(String keypath) {
		// Same walk as the method above but keeps the node arrays; kits with no node at the path
		// are left out.
		HashMap<String, ConfigNode[]> info = new HashMap<String, ConfigNode[]>();
		Enumeration<ConfigRootNode> e = cfgrootnodes.elements();
		while (e.hasMoreElements()){
			ConfigRootNode rootnode = e.nextElement();
			if (rootnode.isValid()){
				ConfigNode[] nodes = rootnode.getConfigNodes(keypath);
				if (nodes != null && nodes.length>0){
					info.put(rootnode.getId(), nodes);
				}
			}
		}
		return info;
	}
	
	public Map<String, String> getProjectNatureInfo(String kitid, String projnatureid){
		// Null only for an unknown kit; otherwise a map that may be empty.
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).getProjectNatureInfo(projnatureid);
		}
		return null;
	}
	
	public ArrayList<Map<String, String>> getProjectNatureOptions(String kitid, String projnatureid){
		// Null when the kit is unknown, when no nature has the id, or when the matching nature
		// node has no children.
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).getProjectNatureOptions(projnatureid);
		}
		return null;
	}
	
	/**
	 * Get project paths for the project nature.
	 */
	public List<Map<String, String>> getProjectNaturePaths(String kitid, String projnatureid) {
		// Null for an unknown kit or when no nature has the id; an empty list when the nature has
		// no path children.
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			return cfgrootnodes.get(kitid).getProjectNaturePaths(projnatureid);
		}
		return null;
	}

	public Map<String, String> getSystemOptions(String kitid){
		if (kitid != null && cfgrootnodes.containsKey(kitid)) {
				return cfgrootnodes.get(kitid).getSystemOptions();
		}
		return null;
	}
	
	/**
	 * A version in the kit's filename takes precedence over installed package data; for example a
	 * file named "kit-1.2.3_45.xml" gives "45" here even if a package was queried.
	 */
	public String getInstalledDevkitBuildNo(String kitid){
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			if (cfgrootnodes.get(kitid).isVersioned()){
				return cfgrootnodes.get(kitid).getVersionedBuildNo();
			}else{
				return cfgrootnodes.get(kitid).installeddevkitbuildno;
			}
		}
		return null;
	}
	
	/**
	 * Same precedence: "1.2.3" for that file name, otherwise the package version, which stays null
	 * when no package is listed.
	 */
	public String getInstalledDevkitVersion(String kitid){
		if (kitid != null && cfgrootnodes.containsKey(kitid)){
			if (cfgrootnodes.get(kitid).isVersioned()){
				return cfgrootnodes.get(kitid).getVersionedVersion();
			}else{
				return cfgrootnodes.get(kitid).installeddevkitversion;
			}
		}
		return null;
	}
	
	/**
	 * This method returns the paths to the resources folder from which
	 * the various configuration files can be read.
	 */
	private List<Path> getConfigRootPaths(String path){
		final List<Path> paths = new ArrayList<Path>();
		if (path == null || path.trim().isEmpty()){
			return paths;
		}
		final List<String> dirs = new ArrayList<String>();
		dirs.add(path);
		// The path is tried as given and then appended to the install directory by plain string
		// concatenation, so the root value needs a leading separator for the second form to
		// resolve, as in "/opt/x" + "/resources/kits".
		String install = VMWBConfig.getInstallDir();
		if (install != null) {
			dirs.add(install + path);
		}
		for (String dir : dirs) {
			Path rootpath = new Path(dir);
			File rootDir = rootpath.toFile();
			// Directories that exist but are empty are left out; both forms are kept when both
			// qualify.
			if (rootDir.exists() && rootDir.isDirectory())
				if (rootDir.listFiles().length > 0)
					paths.add(rootpath);
		}
		return paths;
	}
	
	/**
	 * This method reads the various 'dir' elements contributed to the
	 * com.vmware.vide.init.newProjectDir extension point.
	 */
	private List<Path> getAdditionalRootPathsFromExtensionPoints() {
		final List<Path> additionalRootPaths = new ArrayList<Path>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] configElementList = registry
				.getConfigurationElementsFor(EXTENSION_POINT_NEW_PROJECT_DIR);
		try {
			// An IOException from one element is printed, rethrown and caught by the outer catch,
			// which ends the loop, so later contributions are skipped and only the paths gathered
			// so far are returned.
			for (IConfigurationElement configElement : configElementList) {
				String tagName = configElement.getName();
				if (tagName.equals(TAG_EXTENSION_DIR)) {
					String pathValue = "";
					String bundleId = "?";
					try {
						pathValue = configElement.getValue();
						Path dir = new Path(pathValue);
						// A relative value is resolved inside the contributing bundle, for example
						// "configs" becomes a file-system path under that bundle's location;
						// absolute values are used directly and get no bundle variables.
						if (!dir.isAbsolute()) { // dir can be relative path to
													// the plugin location
							bundleId = configElement.getNamespaceIdentifier();

							Bundle bundle = Platform.getBundle(bundleId);
							URL entryURL = FileLocator.find(bundle, dir, null);
							// When the bundle has no such entry the element is reported and
							// skipped without stopping the loop.
							if (entryURL == null) {
								System.err
										.println("Error while parsing extension from bundle='"
												+ bundleId + "' path='" + pathValue);
								continue;
							}
							// toFileURL yields a file: URL whose getFile() is a local path, which
							// Path turns back into a directory usable through java.io.
							URL fileURL = FileLocator.toFileURL(entryURL);
							dir = new Path(fileURL.getFile());
							// Recorded before the existence check below; only files found by
							// listing the directory get entries.
							addInfoForBundle(bundleId, dir);
						}
						File projectDir = dir.toFile();
						if (projectDir.exists() && projectDir.isDirectory()) {
							additionalRootPaths.add(dir);
						}
					} catch (IOException ex) {
						System.err
								.println("Error while parsing extension from bundle='"
										+ bundleId + "' path='" + pathValue);
						throw ex;
					}
				}
			}
			return additionalRootPaths;
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		return additionalRootPaths;
	}
	
	
	/**
	 * Records the bundle's variables for every config file found in the given directory.
	 */
	private void addInfoForBundle(String bundleId, Path relativeDirToScanForConfigFiles) {
		try {
			// The bundle root path comes from the bundle's "/" entry converted to a file URL.
			Bundle bundle = Platform.getBundle(bundleId);
			if(bundle == null) {
				return;
			}
			URL locationUrl = bundle.getEntry("/");
			URL fileUrl = FileLocator.toFileURL(locationUrl);
			String bundleRootDirPath = fileUrl.getPath();
			//Bundle root directory path should not contain any trailing slash (either forward or back-slash)
			if(bundleRootDirPath.endsWith("/") || bundleRootDirPath.endsWith("\\")) {
				bundleRootDirPath = bundleRootDirPath.substring(0, bundleRootDirPath.length() - 1);
			}
			// Five variables are stored; for example bundle version 2.1.0.v1 gives BUNDLE_VERSION
			// "2.1.0.v1", BUNDLE_VERSION_MMM "2.1.0" and BUNDLE_VERSION_QUALIFIER "v1".
			final Version version = bundle.getVersion();
			final Map<String, String> bundleVariableMap = new LinkedHashMap<String, String>(3);
			bundleVariableMap.put(KEY_BUNDLE_ID, bundleId);
			bundleVariableMap.put(KEY_BUNDLE_PATH, bundleRootDirPath);
			bundleVariableMap.put(KEY_BUNDLE_VERSION, version.toString());
			bundleVariableMap.put(KEY_BUNDLE_VERSION_MMM, String.format("%d.%d.%d", 
						version.getMajor(), 
						version.getMinor(),
						version.getMicro()));
			bundleVariableMap.put(KEY_BUNDLE_VERSION_QUALIFIER, version.getQualifier());
			
			final List<Path> pathList = new ArrayList<Path>(1);
			pathList.add(relativeDirToScanForConfigFiles);
			// Uses the same format regex as the main scan, and keys by absolute path, which is how
			// initialize looks files up; every file found here shares the one map instance.
			final List<File> configFilesForBundleList = getFilteredConfigFiles(pathList, cfgfileformat);
			for (final File cfgFileForBundle : configFilesForBundleList) {
				this.configFilePathToBundleInfoMap.put(cfgFileForBundle.getAbsolutePath(), bundleVariableMap);
			}
		} catch (Exception ex) {
			// A failure is printed and leaves that bundle's files without variables.
			System.out.println(ex.getMessage());
		}
		
	}
	
	/**
	 * Picks the nodes meant for the running OS. If no node carries a non-empty accepted os
	 * attribute the list is returned as is; otherwise a node is kept when one of its
	 * colon-separated os tokens equals the OS prefix below, nodes without os are used only when no
	 * node matched, and nodes naming only other systems are always dropped.
	 */
	private List<ConfigNode> getValidNodeList(ArrayList<ConfigNode> nodes){
		if (!hasOsAttr(nodes)){
			return nodes;
		}
		List<ConfigNode> fn = new ArrayList<ConfigNode>();
		List<ConfigNode> dn = new ArrayList<ConfigNode>();
		// The first three lowercase letters of the platform name, for example "win32" gives "win"
		// and "macosx" gives "mac".
		String os = Platform.getOS().toLowerCase().substring(0, 3);
		for (ConfigNode n : nodes){
			if (n.hasAttribute(ATTR_OS)) {
				String[] oses = n.getAttrValue(ATTR_OS).split(TOKEN_VALUE_SEPARATOR);
				for (String osName : oses) {
					if (osName.equals(os)) {
						fn.add(n);
					}
				}
			} else {
				dn.add(n);
			}
		}
		/*Use default(no os attribute) when not find 
		 * matched node per os  */
		if (fn.isEmpty()) {
			fn = dn ;
		}
		return fn;
	}

	private boolean hasOsAttr(List<ConfigNode> nodes){
		for (ConfigNode n: nodes){
			if (n.hasAttribute(ATTR_OS)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This method returns all the config files under a list of directories, filtered
	 * for the filespec
	 * @param directoriesToScan the list of directories which have to be scanned for config files
	 * @param filespec the regex for filtering the files
	 * @return the list of config files
	 */
	private static List<File> getFilteredConfigFiles(List<Path> directoriesToScan, final String filespec){
		final List<File> files = new ArrayList<File>();
		// The filter itself collects accepted entries into files, and the array listFiles returns
		// is not used. Entries are matched by name only, so matching subdirectories are included
		// too, and a path that is not a directory contributes nothing. The pattern is compiled
		// once per entry.
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File f) {
				boolean match = false;
				if (filespec == null || filespec.isEmpty()){
					files.add(f);
					match = true;
				}else{
					Pattern p = Pattern.compile(filespec);
					Matcher m = p.matcher(f.getName());
					if (m.matches()){
						files.add(f);
						match = true;
					}else{
						match = false;
					}
				}
				return match;
			}
		
		};
		// Result order is the order of the directory list, then whatever order listFiles gives
		// within each directory.
		for (Path path: directoriesToScan) {
			final File rootDir = path.toFile();
			rootDir.listFiles(filter);
		}
		return files;
	}
	
	/**
	 * This method returns all the config files matching the filespec from the
	 * standard root path list.
	 * @param filespec the regex for filtering the files
	 * @return the list of config files
	 */
	private List<File> getFilteredConfigFiles(String filespec){
		return getFilteredConfigFiles(this.cfgrootpaths, filespec);
	}
	
	/**
	 * Resolved relative to this class's package unless it starts with "/", then from the classpath
	 * root; toFileURL turns a bundle URL into a local file URL so it can be read as a File. Null
	 * when the resource is absent, the file does not exist, or conversion fails.
	 */
	private File getResource(String path){
		try{
			if (Platform.getOS().equals(Platform.OS_WIN32)){
				path = path.replace("\\", "/");
			}
			URL resource = getClass().getResource(path);
			if (resource == null){
				return null;
			}
			URL url = FileLocator.toFileURL(resource);
			if (url != null && url.getFile() != null){
				if (new File(url.getFile()).exists()){
					return new File(url.getFile());
				}
			}
		}catch (IOException e){
			e.printStackTrace();
		}
		return null;
	}

	public void addEventListener(IConfigChangeListener listener){
		eventlistener.add(IConfigChangeListener.class, listener);
	}
	
	public void removeEventListener(IConfigChangeListener listener){
		eventlistener.remove(IConfigChangeListener.class, listener);
	}

	/**
	 * Rebuilds all kits from disk before notifying, so listeners already see the new state; bundle
	 * variable entries recorded by earlier runs stay, since that map is not cleared.
	 */
	public void refreshAll(){
		initialize();
		sendRefreshAllEvent();
	}
	
	/**
	 * EventListenerList keeps class and listener pairs in one flat array, so the listener
	 * registered for the class at index i sits at index i+1. The event source is the string "all".
	 */
	private void sendRefreshAllEvent(){
		EventObject event = new EventObject("all");
		Object eventlisteners[] = eventlistener.getListenerList();
		for (int i=0; i<eventlisteners.length; i++) {
			if (eventlisteners[i] == IConfigChangeListener.class) {
				((IConfigChangeListener)eventlisteners[i+1]).ConfigRefreshed(event);
			}
		}	
	}
	
	/**
	 * One parsed kit file; its fields are set in the constructor through refreshInfo and read by
	 * the outer class's queries.
	 */
	private class ConfigRootNode {
		
		private static final String KEYPATH_RPMPACKAGEFULLNAME = "system.rpmpackagename";
		private Document cfgdom;
		private final Node basenode;
		private Node cfgnode;
		/**
		 * Top-level config nodes grouped by element name.
		 */
		private Hashtable<String, ArrayList<ConfigNode>> cfgnodes;
		/**
		 * Raw common/id text, cached; getId appends the version to it.
		 */
		private String id;
		private final String version;
		private final File cfgfile;
		/**
		 * Result of refreshInfo: the file existed, parsed and had a kit element.
		 */
		private final boolean valid;
		private final IVariableReplacer variableReplacer;
		
		private HashMap<String, String> kitinfo;
		/**
		 * Filled from the first listed package's query; stays null when no package is listed.
		 */
		public String installeddevkitbuildno;
		public String installeddevkitversion;
		public String installeddevkitrelease;
		
		public boolean allrpminstalled;
		
		public ConfigRootNode(IVariableReplacer variableReplacer, Node basenode, File file){
			this.variableReplacer = variableReplacer;
			this.basenode = basenode;
			cfgfile = file;
			version = getVersionByFilename();
			kitinfo = null;
			valid = refreshInfo();
		}
		
		/**
		 * Empty when the name does not match, which makes isVersioned false.
		 */
		private String getVersionByFilename(){
			String v = new String();
			String filename = cfgfile.getName();
			Pattern p = Pattern.compile(VERSIONED_CONFIGFILE_PATTERN);
			Matcher m = p.matcher(filename);
			if (m.matches()){
				v = m.group(1);
			}
			return v;
		}
		
		/**
		 * Walks each non-text child of the base kit element as a schema entry and builds config
		 * nodes for the same-named direct children of the file's first kit element, grouping them
		 * by name, so an element the schema does not name is never read. Returns false when the
		 * file is missing, fails to parse or has no kit element.
		 */
		private boolean refreshInfo(){
			cfgnodes = new Hashtable<String, ArrayList<ConfigNode>>();
			if (cfgfile.exists()){
				cfgdom = parseXml(cfgfile);
				if (cfgdom == null){
					return false;
				}
				final NodeList cnodes = cfgdom.getElementsByTagName(TAG_KIT);
				if (cnodes == null || cnodes.getLength() == 0){
					return false;
				}
				cfgnode = cnodes.item(0);
			}else{
				return false;
			}
			final NodeList basenodelist = basenode.getChildNodes();
			for (int i = 0; i < basenodelist.getLength(); i++){
				Node node = basenodelist.item(i);
				// Skips the whitespace text between schema elements, whose names are "#text".
				if (node.getNodeName() != null && node.getNodeName().indexOf("#text") == -1){
					ArrayList<ConfigNode> cnodelist = createConfigNodes(variableReplacer, node, cfgnode, "");
					for (int j = 0; j < cnodelist.size(); j++){
						ConfigNode cnode = cnodelist.get(j);
						final ArrayList<ConfigNode> list;
						if (cfgnodes.containsKey(cnode.getName())){
							list = cfgnodes.get(cnode.getName());
						}else{
							list = new ArrayList<ConfigNode>();
						}
						list.add(cnode);
						cfgnodes.put(cnode.getName(), list);
					}
				}
			}
			
			// Runs last because it reads package names through getConfigValues, which needs
			// cfgnodes filled.
			allrpminstalled = setInstalledDevkitRPMInfo();
			return true;
		}
		
		public boolean isValid(){
			// getId is null when the kit file has no common element or no id text under it.
			if (valid && getId() != null && !getId().isEmpty() && allrpminstalled){
				return true;
			}
			return false;
		}
		
		public String getRootName(){
			return getChildTextNodeValueFromParentNode(cfgnode, TAG_COMMON, TAG_NAME);
		}
		
		public String getTitle(){
			return getChildTextNodeValueFromParentNode(cfgnode, TAG_COMMON, TAG_TITLE);
		}
		
		public String getVersion(){
			return version;
		}
		
		private boolean isVersioned(){
			if (!version.isEmpty()){
				return true;
			}
			return false;
		}
		
		private String getVersionedVersion(){
			if (isVersioned()) {
				// For example "1.2.3_45" gives "1.2.3" here and "45" from getVersionedBuildNo; the
				// filename regex allows exactly one underscore.
				return version.substring(0, version.indexOf('_'));
			}else{
				return "";
			}
		}
		
		private String getVersionedBuildNo(){
			if (isVersioned()) {
				return version.substring(version.indexOf('_')+1);
			}else{
				return "";
			}
		}
		
		/**
		 * Depends on the filename version: id "foo" in "foo-1.2.3_45.xml" gives "foo1.2.3_45", an
		 * unversioned file gives "foo". An empty id is read again on each call.
		 */
		public String getId(){
			if (id == null || id.isEmpty()){
				id = getChildTextNodeValueFromParentNode(cfgnode, TAG_COMMON, TAG_ID);
			}
			if (id == null){
				return null;
			}
			return id + getVersion(); 
		}
		
		public String getProjectIdentityID(){
			return getChildTextNodeValueFromParentNode(cfgnode, TAG_COMMON, TAG_PROJECTIDENTITY);
		}

		public String getDescription(){
			return getChildTextNodeValueFromParentNode(cfgnode, TAG_COMMON, TAG_DESCRIPTION);
		}
		
		public String getType(){
			return getChildTextNodeValueFromParentNode(cfgnode, TAG_COMMON, TAG_TYPE);
		}
		
		public Map<String, String> getKitInfo(){
			// Built on the first call and cached; entries read from common can be null when those
			// children are missing.
			if (kitinfo == null){
				kitinfo = new HashMap<String, String>();
				kitinfo.put(TAG_VERSION, getVersion());
				kitinfo.put(TAG_TYPE, getType());
				kitinfo.put(TAG_NAME, getRootName());
				kitinfo.put(TAG_TITLE, getTitle());
				kitinfo.put(TAG_PROJECTIDENTITY, getProjectIdentityID());
				kitinfo.put(TAG_DESCRIPTION, getDescription());
			}
			return kitinfo;
		}
		
		/**
		 * Debug text: five summary lines, then each node's tree, every line prefixed with header
		 * and each nesting level three spaces deeper.
		 */
		public String getOutput(String header){
			ArrayList<String> lines = new ArrayList<String>();
			lines.add("=================================================");
			lines.add("* name        : " + getRootName());
			lines.add("* title       : " + getTitle());
			lines.add("* id          : " + getId());
			lines.add("* type        : " + getType());
			lines.add("* description : " + getDescription());
			String output = "";
			for (int i = 0; i < lines.size(); i++){
				output = output.concat(header + lines.get(i) + "\n");
			}
			Enumeration<ArrayList<ConfigNode>> e = cfgnodes.elements();
			while (e.hasMoreElements()) {
				ArrayList<ConfigNode> list = e.nextElement();
				for (int i = 0; i < list.size(); i++) {
					output = output.concat(list.get(i).getOutput(header + "   "));
				}
			}
			return output;
		}
		
		/**
		 * Searches the top-level groups in Hashtable order and answers from the first node whose
		 * id equals or prefixes the path; other top-level nodes with the same name are not
		 * consulted.
		 */
		public ConfigNode[] getConfigNodes(String keypath){
			Enumeration<ArrayList<ConfigNode>> e = cfgnodes.elements();
			while (e.hasMoreElements()) {
				ArrayList<ConfigNode> list = e.nextElement();
				for (int i = 0; i < list.size(); i++) {
					ConfigNode node = list.get(i);
					if (node.verifyKey(keypath) != NODEKEY.NOTFOUND) {
						return node.getConfigNodes(keypath);
					}
				}
			}
			return new ConfigNode[0];
		}
		
		// this method will get all node values of a specified keypath and return in ArrayList<Map<String, Object>>
		public ArrayList<Map<String, Object>> getAllNodeValues(String keypath){
			ArrayList<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
			ConfigNode[] nodes = getConfigNodes(keypath);
			for (int i = 0; i < nodes.length; i++){
				Map<String, Object> nodevalues = new HashMap<String, Object>();
				nodevalues.put(nodes[i].getName(), nodes[i].getAllNodeValues());
				values.add(nodevalues);
			}
			return values;
		}
		
		public String[] getConfigValues(String keypath){
			ArrayList<String> values = new ArrayList<String>();
			ConfigNode[] node = getConfigNodes(keypath);
			for (int i = 0; i < node.length; i++){
				values.add(node[i].getNodeValue());
			}
			return values.toArray(new String[values.size()]);
		}
		
		public Map<String, Map<String, String>> getAllConfigValues(String keypath){
			HashMap<String, Map<String, String>> values = new HashMap<String, Map<String,String>>();
			ConfigNode[] node = getConfigNodes(keypath);
			for (int i = 0; i< node.length; i++){
				values.put(node[i].getNodeValue(), node[i].getAttributes());
			}
			return values;
		}
		
		/**
		 * Value of the first node after OS filtering, or "" when nothing is found.
		 */
		public String getFirstConfigValue(String keypath){
			ConfigNode[] node = getConfigNodes(keypath);
			if (node.length > 0){
				return node[0].getNodeValue();
			}
			return "";
		}
		
		public Map<String, String> getFirstConfigValueFromKeys(String[] keypaths){
			HashMap<String,String> values = new HashMap<String, String>();
			for (int i = 0; i < keypaths.length; i++){
				String value = getFirstConfigValue(keypaths[i]);
				if (value != null && !value.isEmpty()){
					values.put(keypaths[i], value);
				}
			}
			return values;
		}
		
		/**
		 * Unlike getConfigNodes, this gives null rather than an empty result when no top-level
		 * node matches.
		 */
		public Map<String, String> getAttributes(String keypath){
			Enumeration<ArrayList<ConfigNode>> e = cfgnodes.elements();
			while (e.hasMoreElements()) {
				ArrayList<ConfigNode> list = e.nextElement();
				for (int i = 0; i < list.size(); i++) {
					ConfigNode node = list.get(i);
					if (node.verifyKey(keypath) != NODEKEY.NOTFOUND) {
						return node.getAttributes(keypath);
					}
				}
			}
			return null;
		}
		
		/**
		 * Example: "<option><name>A</name><value>1</value></option>" gives {name=A, value=1}. Each
		 * child name takes the first OS-selected child's value; options without children or
		 * without selected values are skipped. Null for a null node or one without children.
		 */
		public ArrayList<Map<String, String>> getOptionValues(ConfigNode node){
			if (node == null || node.children.size() == 0){
				return null;
			}
			ArrayList<Map<String, String>> options = new ArrayList<Map<String,String>>();
			Map<String, String> option = null;
			Map<String, ArrayList<ConfigNode>> children = node.children;
			Iterator<String> it = children.keySet().iterator();
			while (it.hasNext()){
				String key = it.next();
				if (key.equals(TAG_OPTION)){
					ArrayList<ConfigNode> optionnodes = children.get(key);
					for (int j = 0; j < optionnodes.size(); j++){
						if (optionnodes.get(j).children.size() == 0){
							continue;
						}
						option = new HashMap<String, String>();
						Map<String, ArrayList<ConfigNode>> optionchildren = optionnodes.get(j).children;
						Iterator<String> it2 = optionchildren.keySet().iterator();
						while(it2.hasNext()){
							String childrenkey = it2.next();
							
							List<ConfigNode> nodes = getValidNodeList(optionchildren.get(childrenkey));
							if (nodes != null && nodes.size()>0){
								option.put(childrenkey, nodes.get(0).getNodeValue());
							}
						}
						if (option.size() > 0){
							options.add(option);
						}
					}
				}
			}
			return options;
		}
		
		// Get project paths.
		List<Map<String, String>> getProjectNaturePaths(ConfigNode node){
			// Empty when the node is null, childless or has no path children. Path elements are
			// OS-filtered and then so are their own children, so a path can carry os-specific
			// entries; the cast holds because children stores ArrayList values.
			List<Map<String, String>> paths = new ArrayList<Map<String, String>>();
			List<ConfigNode> pathNodes = null;
			if (node == null || node.children.isEmpty())
				return paths;
			
			if (node.children.containsKey(TAG_PATH)){
				pathNodes = node.children.get(TAG_PATH);//get all config -paths
				pathNodes = getValidNodeList((ArrayList<ConfigNode>)pathNodes);
			}else{
				return paths;
			}
			for (ConfigNode n : pathNodes){
				Set< Map.Entry<String, ArrayList<ConfigNode>> > es = n.children.entrySet();
				Map<String, String> path = new HashMap<String, String>();
				for (Map.Entry<String, ArrayList<ConfigNode>> e : es){
					List<ConfigNode> validnodes = getValidNodeList(e.getValue());
					if (validnodes.isEmpty()){
						continue;
					}
					ConfigNode nv = validnodes.get(0);
					path.put(e.getKey(), nv.getNodeValue());
				}
				paths.add(path);
			}
			return paths;
		}
		
		/**
		 * Every nature whose id child equals projnatureid contributes child name to first value,
		 * without OS filtering; with two matching natures the later one overwrites shared keys.
		 */
		public Map<String, String> getProjectNatureInfo(String projnatureid){
			Map<String, String> info = new HashMap<String, String>();
			ConfigNode[] node = getConfigNodes(KEYPATH_PROJECTNATURE);
			for (int i = 0; i < node.length; i++){
				String idvalue = node[i].getChildNodeValue("id", 0);
				if (idvalue==null || !idvalue.equals(projnatureid)){
					continue;
				}
				Map<String, ArrayList<ConfigNode>> children = node[i].children;
				Iterator<String> it = children.keySet().iterator();
				while (it.hasNext()){
					String key = it.next();
					ArrayList<ConfigNode> nodes  = children.get(key);
					if (nodes != null && nodes.size() > 0){
						info.put(key, nodes.get(0).getNodeValue());
					}
					
				}
			}
			return info;
		}
		
		/**
		 * Only the first nature with a matching id is used.
		 */
		public ArrayList<Map<String, String>> getProjectNatureOptions(String projnatureid){
			ConfigNode[] node = getConfigNodes(KEYPATH_PROJECTNATURE);
			for (int i = 0; i < node.length; i++){
				String idvalue = node[i].getChildNodeValue("id", 0);
				if (idvalue==null || !idvalue.equals(projnatureid)){
					continue;
				}
				return getOptionValues(node[i]);
			}
			return null;
		}
		
		List<Map<String, String>> getProjectNaturePaths(String projnatureid) {
			ConfigNode[] nodes = getConfigNodes(KEYPATH_PROJECTNATURE);
			ConfigNode node = null;
			for (ConfigNode n : nodes){
				String idv = n.getChildNodeValue("id", 0);
				if (idv != null && idv.equals(projnatureid)){
					node = n;
					return getProjectNaturePaths(node);
				}
			}
			return null;
		}

		/**
		 * Combines name and value pairs from the options of the first system node, dropping
		 * options that lack either part, with the filename version parts and any non-empty
		 * installed package version, release and build number under the OPT_ keys; an option named
		 * like one of those keys is overwritten by them.
		 */
		public Map<String, String> getSystemOptions(){
			Map<String, String> systemoptions = new HashMap<String, String>();
			ConfigNode[] node = getConfigNodes(KEYPATH_SYSTEM);
			if (node.length > 0){
				ArrayList<Map<String, String>> options = getOptionValues(node[0]);
				for (int i = 0; options != null && i < options.size(); i++){
					String name = null;
					String value = null;
					if (options.get(i).containsKey("name")){
						name = options.get(i).get("name");
					}
					if (options.get(i).containsKey("value")){
						value = options.get(i).get("value");
					}
					if (name != null && value != null){
						systemoptions.put(name, value);
					}
				}
			}
			if (isVersioned()){
				systemoptions.put(OPT_VERSIONED_DEVKIT_BUILDNO, getVersionedBuildNo());
				systemoptions.put(OPT_VERSIONED_DEVKIT_VERSION, getVersionedVersion());
			}
			if (installeddevkitbuildno != null && !installeddevkitbuildno.isEmpty()){
				systemoptions.put(OPT_INSTALLED_DEVKIT_BUILDNO, installeddevkitbuildno);
			}
			if (installeddevkitversion != null && !installeddevkitversion.isEmpty()){
				systemoptions.put(OPT_INSTALLED_DEVKIT_VERSION, installeddevkitversion);
			}
			if (installeddevkitrelease != null && !installeddevkitrelease.isEmpty()){
				systemoptions.put(OPT_INSTALLED_DEVKIT_RELEASE, installeddevkitrelease);
			}
			return systemoptions;
		}
		
		/**
		 * True when no package name is listed. For each listed name two shell queries run, but
		 * only the first package's results are stored, because the fields are set only while both
		 * are still null.
		 */
		private boolean setInstalledDevkitRPMInfo(){
			String[] rpmnames = getConfigValues(KEYPATH_RPMPACKAGEFULLNAME);
			if (rpmnames == null || rpmnames.length == 0){
				return true;
			}
			for (String rpmname: rpmnames) {
				// single-quote the package name so the shell takes it literally
				String quotedname = "'" + rpmname.replace("'", "'\\''") + "'";
				String version = vIDEConfigInfo.getCommandResult("rpm -q --queryformat '%{VERSION}' " + quotedname);
				String release = vIDEConfigInfo.getCommandResult("rpm -q --queryformat '%{RELEASE}' " + quotedname);
				if (version == null || release == null) {
					return false;
				}
				if (installeddevkitversion == null && installeddevkitrelease == null) {
					installeddevkitversion = version.trim();
					installeddevkitrelease = release.trim();
					// The build number is the text after the last dot of the release: output
					// "3.12" plus a line separator gives "12" after trimming; a release without a
					// dot is kept whole.
					installeddevkitbuildno = release.substring(release.lastIndexOf(".")+1).trim(); 
				}
			}
			return true;
		}
		
	}
	
	/**
	 * A node of a kit file paired with its schema element; its id is the dot path of names from
	 * the top, such as "project.projectnature", and key path lookups compare against it.
	 */
	private class ConfigNode {
		
		private static final String TAG_VALUE = "value";
		private static final String TOKEN_ID_SEPARATOR = ".";
		private final IVariableReplacer variableReplacer;
		private String nodeid;
		private String nodename;
		private String nodevalue;
		private Node basenode;
		private Node domnode;
		/**
		 * Attribute name to a list whose first entry is the schema's value and whose second, when
		 * present, is the accepted value from the kit file.
		 */
		private Hashtable<String, ArrayList<String>> attributes;
		private Hashtable<String, ArrayList<ConfigNode>> children;
		/**
		 * Set when the schema element has recursive="true".
		 */
		public boolean isrecursive;
		
		/**
		 * basenode is the schema element, cfgnodes the parent in the kit file and foundnode the
		 * matching kit element. Value and attributes are set before updateNodeValue, which reads
		 * the schema's value attribute; children are then built by matching each schema child
		 * against foundnode's children.
		 */
		public ConfigNode(IVariableReplacer variableReplacer, Node basenode, Node cfgnodes, String parentid, Node foundnode){
			this.variableReplacer = variableReplacer;
			if (basenode != null && cfgnodes != null){
				isrecursive = false;
				children = new Hashtable<String, ArrayList<ConfigNode>>();
				attributes = new Hashtable<String, ArrayList<String>>();
				domnode = foundnode;
				this.basenode = basenode;
				nodename = basenode.getNodeName();
				nodeid = (parentid != null && !parentid.isEmpty()) ? parentid + TOKEN_ID_SEPARATOR + nodename : nodename;
				setNodeValue(foundnode);
				parseAttribute(foundnode);
				updateNodeValue();
			}else{
				// With either node missing the object keeps an empty name and no children map, and
				// isValid returns false.
				nodename = "";
				return;
			}
			final NodeList nodes = basenode.getChildNodes();
			ArrayList<Node> childnodes = new ArrayList<Node>();
			for (int i = 0; i < nodes.getLength(); i++){
				childnodes.add(nodes.item(i));
			}
			// A recursive schema element is reused as its own child, so kit elements of the same
			// name nested at any depth are read, giving ids such as "a.dir.dir".
			if (isrecursive){
				childnodes.add(basenode); //repeat current basenode name
			}
			for (int i = 0; i < childnodes.size(); i++){
				Node node = childnodes.get(i);
				if (node.getNodeName() != null && node.getNodeName().indexOf("#text") == -1){
					// foundnode becomes the parent for the next level, so only direct children of
					// this kit element are matched.
					ArrayList<ConfigNode> cnodes = createConfigNodes(variableReplacer, node, foundnode, nodeid);
					for (int j = 0; j<cnodes.size(); j++){
						ConfigNode cnode = cnodes.get(j);
						final ArrayList<ConfigNode> list;
						if (children.containsKey(cnode.getName())){
							list = children.get(cnode.getName());
						}else{
							list = new ArrayList<ConfigNode>();
						}
						list.add(cnode);
						children.put(cnode.getName(), list);
					}
				}
			}
		}
		
		public boolean isValid(){
			if (nodename != null && !nodename.isEmpty()){
				return true;
			}else{
				return false;
			}
		}
		
		public String getName(){
			return nodename;
		}
		
		public String getNodeValue(){
			return nodevalue;
		}
		
		/**
		 * "" when no child has that name or the index is past the end.
		 */
		public String getChildNodeValue(String childkeypath, int index){
			if (children.containsKey(childkeypath)){
				if (children.get(childkeypath).size() > index){
					return children.get(childkeypath).get(index).getNodeValue();
				}
			}
			return "";
		}
		
		public Map<String, String> getChildrenNodeValues(){
			Map<String, String> values = new HashMap<String, String>();
			if (children.size() == 0){
				return values;
			}
			Enumeration<String> e = children.keys();
			while (e.hasMoreElements()){
				String key = e.nextElement();
				List<ConfigNode> list = getValidNodeList(children.get(key));
				if (list.size() > 0){
					values.put(key, list.get(0).getNodeValue());
				}
			}
			return values;
		}
		
		/**
		 * Case-insensitive: for id "project.projectnature", "Project.ProjectNature" is FOUND and
		 * "project.projectnature.id" is PARENT.
		 */
		public NODEKEY verifyKey(String keypath){
			if (keypath == null || keypath.isEmpty()){
				return NODEKEY.NOTFOUND;
			}
			if (keypath.equalsIgnoreCase(nodeid)){
				return NODEKEY.FOUND;
			}else if (keypath.toLowerCase().startsWith(nodeid.toLowerCase())){
				return NODEKEY.PARENT;
			}else{
				return NODEKEY.NOTFOUND;
			}
		}
		
		/**
		 * At PARENT only the first child named by the next path segment is followed.
		 */
		public Map<String, String> getAttributes(String keypath){
			NODEKEY nkeypath = verifyKey(keypath);
			if (nkeypath == NODEKEY.FOUND){
				return getAttributes();
			}else if (nkeypath == NODEKEY.PARENT){
				String nextnode = getNextChildNodeId(keypath);
				if (!nextnode.isEmpty() && children.containsKey(nextnode)){
					ArrayList<ConfigNode> nodes = children.get(nextnode);
					if (nodes.size() > 0){
						return nodes.get(0).getAttributes(keypath);
					}
				}
			}
			return new HashMap<String, String>();
		}
		
		/**
		 * Reports each attribute's accepted kit value; attributes where the kit gave no accepted
		 * value are left out.
		 */
		private Map<String, String> getAttributes(){
			HashMap<String, String> attrs = new HashMap<String, String>();
			Enumeration<String> e = attributes.keys();
			while(e.hasMoreElements()) {
				String attr = e.nextElement();
				String attrvalue = getAttributeValue(attr);
				if (attrvalue != null && !attrvalue.isEmpty()){
					attrs.put(attr, attrvalue);
				}
			}
			return attrs;
		}
		
		/**
		 * True only when the kit file supplied an accepted non-empty value; the schema value alone
		 * does not count.
		 */
		public boolean hasAttribute(String attr){
			if (attributes.containsKey(attr)){
				if (!getAttributeValue(attr).isEmpty()){
					return true;
				}
			}
			return false;
		}
		
		public String getAttributeValue(String attr){
			if (attributes.containsKey(attr)){
				return getAttrValue(attr);
			}
			return "";
		}
		
		/**
		 * A leaf returns its text as a String; otherwise a list of one-entry maps, one per
		 * OS-selected child, each mapping the child's name to its own result. Example: on
		 * "<a><b>1</b></a>", node a gives [{b=1}].
		 */
		public Object getAllNodeValues(){
			if (children == null || children.size() == 0){
				return getNodeValue();
			}
			ArrayList<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
			Enumeration<String> e = children.keys();
			while (e.hasMoreElements()){
				String key = e.nextElement();
				List<ConfigNode> nodelist = getValidNodeList(children.get(key));
				for (int i = 0; i < nodelist.size(); i++){
					Map<String, Object> nodevalue = new HashMap<String, Object>();
					nodevalue.put(nodelist.get(i).getName(), nodelist.get(i).getAllNodeValues());
					values.add(nodevalue);
				}
			}
			return values;
		}
		
		/**
		 * Example: for id "project" and path "project.projectnature", the remainder
		 * "projectnature" names direct children, returned after OS filtering. For
		 * "project.projectnature.id" the remainder has a dot, so each "projectnature" child is
		 * asked with the full path in document order and the first non-empty answer wins; OS
		 * filtering applies only at the last segment.
		 */
		public ConfigNode[] getConfigNodes(String keypath){
			ConfigNode[] empty = new ConfigNode[0];
			
			if (keypath == null || keypath.isEmpty()){
				return empty;
			}
			
			NODEKEY nkeypath = verifyKey(keypath);
			if (nkeypath == NODEKEY.FOUND){
				return new ConfigNode[] {this};
			}else if (nkeypath == NODEKEY.PARENT){
				String nodekeypath = removeNodeId(keypath);
				if (!nodekeypath.isEmpty()){
					if (nodekeypath.indexOf(TOKEN_ID_SEPARATOR) == -1){
						if (children.containsKey(nodekeypath)) {
								List<ConfigNode> nodes = getValidNodeList(children.get(nodekeypath));
								return nodes.toArray(new ConfigNode[nodes.size()]);
						}
					}else{
						nodekeypath = getFirstNodeId(nodekeypath);
						if (children.containsKey(nodekeypath) && children.containsKey(nodekeypath)) {
							ArrayList<ConfigNode> nodes = children.get(nodekeypath);
							for (int i = 0; i < nodes.size(); i++) {
								ConfigNode[] foundnodes = nodes.get(i).getConfigNodes(keypath);
								if (foundnodes != null && foundnodes.length>0){
									return foundnodes;
								}
							}
							return empty;
						}
					}
				}
			}
			return empty;
		}
		
		public String getOutput(String header){
			ArrayList<String> lines = new ArrayList<String>();
			lines.add("* nodename    : " + getName());
			if (getNodeValue() != null && !getNodeValue().trim().isEmpty()){
				lines.add("  - value   : " + getNodeValue());
			}
			if (attributes.size() > 0) {
				String info = "  - attributes  : ";
				Enumeration<String> e = attributes.keys();
				while (e.hasMoreElements()) {
					String keypath = e.nextElement();
					info = info.concat("[" + keypath + "=");
					ArrayList<String> values = attributes.get(keypath);
					for (int i = 0; i < values.size(); i++) {
						info = info.concat(values.get(i) + ",");
					}
					info = info.concat("] ");
				}
				lines.add(info);
			}
			String output = "";
			for (int i = 0; i < lines.size(); i++) {
				output = output.concat(header + lines.get(i) + "\n");
			}
			if (children.size() > 0) {
				output = output.concat(header + "  - children    : \n");
				Enumeration<ArrayList<ConfigNode>> e = children.elements();
				while (e.hasMoreElements()) {
					ArrayList<ConfigNode> list = e.nextElement();
					for (int i = 0; i < list.size(); i++) {
						output = output.concat(list.get(i).getOutput(header
								+ "   "));
					}
				}
			}
			return output;
		}
		
		/**
		 * A kit value is accepted when the schema value is blank, when it equals the schema value,
		 * or when the schema value is a colon list containing every colon token of the kit value.
		 * Example: schema os="lin:win" accepts "win" and "lin:win" but rejects "lin:mac", printing
		 * a message and keeping only the schema value.
		 */
		private void parseAttribute(Node node){
			if (basenode == null || node == null){
				return;
			}
			NamedNodeMap baseattrs = basenode.getAttributes();
			NamedNodeMap attrs = node.getAttributes();
			if (baseattrs == null || attrs == null){
				return;
			}
			for (int i = 0; i < baseattrs.getLength(); i++){
				Node baseattr = baseattrs.item(i);
				String baseattrvalue = getTextNodeValue(baseattr);
				// recursive is read from the schema element only, never from the kit file.
				if (baseattr.getNodeName().equals("recursive") && baseattrvalue.equals("true")){ 
					//TODO: parameterize recursive setting in configure file.
					isrecursive = true;
				}
				ArrayList<String> attrvalues = new ArrayList<String>();
				attrvalues.add(baseattrvalue);
				for (int j = 0; j < attrs.getLength(); j++){
					Node attr = attrs.item(j);
					if (baseattr.getNodeName().equals(attr.getNodeName())){
						String attrvalue = getTextNodeValue(attr);
						if (attrvalue != null){
							if (baseattrvalue == null || baseattrvalue.trim().isEmpty()){
								attrvalues.add(attrvalue);
							}else if (baseattrvalue.indexOf(TOKEN_VALUE_SEPARATOR) != -1){
								String[] tokens = baseattrvalue.split(TOKEN_VALUE_SEPARATOR);
								String[] values = attrvalue.split(TOKEN_VALUE_SEPARATOR);
								boolean findAll = true;
								for (String value : values) {
									if (!findAttr(value, tokens)) {
										findAll = false;
										String message = String.format("Invalid attribute[%s] against [%s]", value, baseattrvalue);
										System.out.println(message);
										break;
									}
								}
								if (findAll) {
									attrvalues.add(attrvalue);
								}
							}else if (baseattrvalue.equals(attrvalue)){
								attrvalues.add(attrvalue);
							}
						}
					}
				}
				attributes.put(baseattr.getNodeName(), attrvalues);
			}
		}
		
		private boolean findAttr(String attr, String[] attrs) {
			for (String candidate : attrs) {
				if (candidate.equals(attr)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns the value unchanged when the kit file has no bundle variables.
		 */
		private String replaceVariables(String value) {
			if (this.variableReplacer != null) {
				value = this.variableReplacer.replaceVariables(value);
			}
			return value;
		}
		
		/**
		 * Takes only the first child's text, trimmed; "" when the first child is not text, such as
		 * an element that starts with a child element.
		 */
		private void setNodeValue(Node node){
			String value = getTextNodeValue(node);
			this.nodevalue =  (value == null) ? "" : value.trim();
			this.nodevalue  = replaceVariables(this.nodevalue);
		}
		
		// Clears the node value unless it is one of the values the base node allows
		private void updateNodeValue(){
			if (nodevalue == null || nodevalue.trim().isEmpty()){
				return;
			}
			this.nodevalue  = replaceVariables(this.nodevalue);
			// Example: schema value="yes:no" keeps "YES", compared case-insensitively, and clears
			// "maybe"; without a schema value attribute any text stays. Replacement above runs a
			// second time on the already substituted text before this check.
			String values = getAttrBaseValue(TAG_VALUE);
			if (values.isEmpty()){
				return;
			}else if (values.indexOf(TOKEN_VALUE_SEPARATOR)!= -1){
				String[] tokens = values.split(TOKEN_VALUE_SEPARATOR);
				for (int i = 0; i < tokens.length; i++){
					if (tokens[i].equalsIgnoreCase(nodevalue)){
						return;
					}
				}
				nodevalue = "";
			}else if (!values.equalsIgnoreCase(nodevalue)){
				nodevalue = "";
			}	
		}
	
		/**
		 * Index 0 is the schema value, index 1 the accepted kit value; "" when absent.
		 */
		private String getAttributeValue(String attr, int index){
			if (attributes.containsKey(attr)){
				if (attributes.get(attr).size() > index){
					return attributes.get(attr).get(index);
				}
			}
			return "";
		}
		
		// return base value
		private String getAttrBaseValue(String attr){
			return getAttributeValue(attr, 0);
		}
		
		// return value
		private String getAttrValue(String attr){
			return getAttributeValue(attr, 1);
		}
		
		// strips this node's id: for nodeid a.b, a.b.c.d->c.d, a.b->"", a.c->""
		private String removeNodeId(String text){
			if (!text.equals(nodeid) && text.startsWith(nodeid)){
				return text.substring(nodeid.length()+1);
			}
			return "";
		}
		
		// a.b.c->a, a.b->a, a->a, ""->""
		private String getFirstNodeId(String text){
			int index = text.indexOf(TOKEN_ID_SEPARATOR);
			if (index != -1){
				return text.substring(0, index);
			}else{
				return text;
			}
		}
		
		/**
		 * For example with id "a", "a.b.c" gives "b"; "" when the text is the id itself or does
		 * not start with it.
		 */
		private String getNextChildNodeId(String text){
			String childnodeid = removeNodeId(text);
			if (!childnodeid.isEmpty()){
				return getFirstNodeId(childnodeid);
			}
			return "";
		}
		
	}
	
	/**
	 * One config node per direct child of cfgnodes named like the schema element, in document
	 * order; parentid "" makes a top-level id equal to the name.
	 */
	public ArrayList<ConfigNode> createConfigNodes(IVariableReplacer variableReplacer, Node basenode, Node cfgnodes, String parentid){
		ArrayList<ConfigNode> nodes = new ArrayList<ConfigNode>();
		if (basenode == null || cfgnodes == null){
			return nodes;
		}
		String nodename = basenode.getNodeName();
		Node[] foundnode = lookupNodeFromParentNode(cfgnodes, nodename);
		for (int i = 0; i< foundnode.length; i++){
			ConfigNode node = new ConfigNode(variableReplacer, basenode, cfgnodes, parentid, foundnode[i]);
			if (node.isValid()){
				nodes.add(node);
			}
		}
		
		return nodes;
	}

	/**
	 * Accepts a File, a URI String or an InputStream; any other type, or a parse or I/O error,
	 * yields null, the errors after printing a stack trace. Ignoring comments keeps comment nodes
	 * out of the child lists the schema walk scans.
	 */
	private Document parseXml(Object input) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			dbf.setIgnoringComments(true);
			// config files never need external entities
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException unsupported) {
				// parser without these features; parse as before
			}
			db = dbf.newDocumentBuilder();
			if (input instanceof File) {
				return db.parse((File) input);
			} else if (input instanceof String) {
				return db.parse((String) input);
			} else if (input instanceof InputStream) {
				return db.parse((InputStream) input);
			} else {
				return null;
			}
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
			return null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only the first child is checked, so mixed content counts as text only when it starts with
	 * text.
	 */
	private boolean isTextNode(Node node) {
		if (node.getFirstChild() == null) {
			return false;
		}
		if (node.getFirstChild().getNodeType() == Node.TEXT_NODE) {
			return true;
		}
		return false;
	}

	/**
	 * Works for attribute nodes too, whose value sits in a Text child; null for an empty value or
	 * an element that starts with another child.
	 */
	private String getTextNodeValue(Node node) {
		if (!isTextNode(node)) {
			return null;
		}
		return node.getFirstChild().getNodeValue();
	}

	/**
	 * First element with tagname anywhere in the document, then its first direct child named
	 * nodename.
	 */
	private String getTextNodeValueFromDocument(Document dom, String tagname,
			String nodename) {
		final NodeList nl = dom.getElementsByTagName(tagname);
		if (nl != null && nl.getLength() > 0) {
			return getTextNodeValueFromNode(nl.item(0), nodename);
		}
		return null;
	}

	private String getTextNodeValueFromNode(Node node, String nodename) {
		final NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeName().equals(nodename)) {
				return getTextNodeValue(nl.item(i));
			}
		}
		return null;
	}

	/**
	 * Direct children only, exact case-sensitive name, first in document order; null if none.
	 */
	private Node lookupFirstNodeFromParentNode(Node parentnode, String nodename) {
		final NodeList nl = parentnode.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeName().equals(nodename)) {
				return nl.item(i);
			}
		}
		return null;
	}
	
	/**
	 * All direct children with the name, in document order; an empty array when none match.
	 */
	private Node[] lookupNodeFromParentNode(Node parentnode, String nodename) {
		ArrayList<Node> nodes = new ArrayList<Node>();
		final NodeList nl = parentnode.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeName().equals(nodename)) {
				nodes.add(nl.item(i));
			}
		}
		return nodes.toArray(new Node[nodes.size()]);
	}

	private String getChildTextNodeValueFromParentNode(Node parentnode, String nodename, String childnodename){
		final Node node = lookupFirstNodeFromParentNode(parentnode, nodename);
		if (node != null){
			return getTextNodeValueFromNode(node, childnodename);
		}
		return null;
	}
	
	/**
	 * Writes the command to a temporary .sh file and runs that file, collecting standard output
	 * with each line followed by the platform line separator. Any exception is printed and
	 * whatever was read so far is returned, "" if nothing; the temporary file is deleted in every
	 * case.
	 */
	public static String getCommandResult(String command){
		String linesep = System.getProperty("line.separator");
		StringBuffer rpminfo = new StringBuffer();
		File tempfile = null;
		try {
			tempfile = File.createTempFile("temp", ".sh");
			final Writer fwriter = new BufferedWriter(new FileWriter(tempfile));
			fwriter.write(command);
			fwriter.close();
			
			// Grants execute permission to all users, not just the owner, since the file is run
			// directly rather than passed to a shell as an argument.
			tempfile.setExecutable(true, false);
			final Process proc = Runtime.getRuntime().exec(tempfile.getAbsolutePath());
			final BufferedReader cmdinput = new BufferedReader(new InputStreamReader(proc.getInputStream()) );
			String line = null;
			while ((line = cmdinput.readLine()) != null) {
				rpminfo.append(line).append(linesep);
			}
		}catch (Exception e){
			System.out.println(e.getMessage());
		}finally{
			if (tempfile != null){
				tempfile.delete();
			}
		}

		return rpminfo.toString();
	}
}
