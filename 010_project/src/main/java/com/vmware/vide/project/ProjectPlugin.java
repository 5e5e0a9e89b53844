/*
 * Keeps the running plug-in instance and one shared Configuration in static fields that start
 * fills and stop clears, so getDefault and getConfig return null while the bundle is not active.
 * It also resolves bundle resources to local files and reads the extension registry.
 */
package com.vmware.vide.project;

import com.vmware.vide.project.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ProjectPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.vmware.vide.project";
	public static final String IMAGE_VMWARE = "resources/images/vmware.png";
	public static final String CONTEXT_HELP_PROVIDER = PLUGIN_ID + ".help";
	
	public static final String BEACON_ID = "devkits";
	public static final String KEY_KEEP_SWITCH_PERSPECTIVE_MODE = "KEEP_SWITCH_PERSPECTIVE_MODE";
	public static final String KEY_SWITCH_PERSPECTIVE_MODE = "SWITCH_PERSPECTIVE_MODE";
	public static final String VALUE_YES = "YES";
	public static final String VALUE_NO = "No";
	
	private static ProjectPlugin plugin;
	private static Configuration config;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance must be stored before the Configuration is built, because Configuration's
		// static logger calls ProjectPlugin.getDefault() when that class is first loaded.
		plugin = this;
		config = new Configuration();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		config = null;
        super.stop(context);
	}

	public static ProjectPlugin getDefault() {
		return plugin;
	}
	
	public static Configuration getConfig() {
		return config;
	}
	
	/**
	 * Resolves the path with Class.getResource, which is relative to this class's package unless
	 * the path starts with a slash, then turns the bundle URL into a file URL through FileLocator.
	 * Returns null when the resource is missing, when the file does not exist, or after an
	 * IOException, whose message is printed.
	 */
	public File getResource(String path) {
		try {
			URL resource = getClass().getResource(path);
			URL url = resource == null ? null : FileLocator.toFileURL(resource);
			if (url != null && url.getFile() != null) {
				File file = new File(url.getFile());
				if (!file.exists()) {
					return null;
				}
				return file;
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		return null;
	}
	
	public static IConfigurationElement[] findExtensions(String extPoint) {
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		return reg.getConfigurationElementsFor(extPoint);
	}
}
