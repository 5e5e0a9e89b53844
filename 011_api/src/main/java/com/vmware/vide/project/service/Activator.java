package com.vmware.vide.project.service;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the project service plug-in; holds the running instance whose log
 * ProjectService writes to.
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.vmware.vide.project.service";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}
