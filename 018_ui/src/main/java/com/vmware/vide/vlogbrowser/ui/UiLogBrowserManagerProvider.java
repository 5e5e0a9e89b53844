package com.vmware.vide.vlogbrowser.ui;

import com.vmware.vide.vlogbrowser.core.ILogBrowserManager;
import com.vmware.vide.vlogbrowser.core.ILogBrowserManagerProvider;

/**
 * Provides the {@code ILogBrowserManager} of the UI plug-in.
 */
public class UiLogBrowserManagerProvider implements ILogBrowserManagerProvider {
	/**
	 * This delegates to the plug-in's default instance rather than building a new manager.
	 */
	public ILogBrowserManager getLogBrowserManager() {
		return LogBrowserUiPlugin.getDefault().getLogBrowserManager();
	}
}
