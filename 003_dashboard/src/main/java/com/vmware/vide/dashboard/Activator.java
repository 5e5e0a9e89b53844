package com.vmware.vide.dashboard;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.vmware.vide.dashboard";

	// The shared instance
	private static Activator plugin;
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The shared instance is set only after super.start, so getDefault never returns a plug-in
		// that has not finished starting.
		super.start(context);
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null while the plug-in shuts down and
		// afterwards.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns all configuration elements contributed to the given extension point
	 * @param extPoint
	 * @return
	 */
	public IConfigurationElement[] findExtensions(String extPoint) {
		// The registry returns an empty array, not null, when nothing is contributed to extPoint.
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IConfigurationElement[] result = reg
				.getConfigurationElementsFor(extPoint);
		return result;
	}
	
	/**
	 * Loads the icon declared by the first "ui" element of the editor extension point
	 * @return
	 */
	public static Image getWMVBImage()
	{
		// Only the first "ui" element with a non-empty icon is used. Null is returned if there is
		// none or its stream cannot be opened. The caller owns the returned Image and must dispose
		// it.
		IConfigurationElement [] extensions = plugin.findExtensions("com.vmware.vide.dashboard.editor");
		 for (IConfigurationElement e : extensions) {
			String name = e.getName();
			if (name.equals("ui") && (e.getAttribute("icon")!=null)) {
				String value = e.getAttribute("icon");
				if (!value.isEmpty()) {
					// The icon value is appended directly, so it must start with a slash:
					// "/icons/wb.png" from bundle com.x gives platform:/plugin/com.x/icons/wb.png.
					String path = "platform:/plugin/"
							+ e.getContributor().getName() + value ;
					InputStream inputStream = null;
					try {
						URL url = new URL(path);
						inputStream = url.openStream();
					} catch (IOException e1) {
						return null;
					}
					try {
						return new Image(null, inputStream);
					} finally {
						try {
							inputStream.close();
						} catch (IOException e2) {
						}
					}
				}
			}
		}
		return null;
	}
}
