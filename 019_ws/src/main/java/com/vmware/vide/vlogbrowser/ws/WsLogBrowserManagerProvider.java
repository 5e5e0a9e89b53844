/*
 * Supplies the log browser manager held by the plug-in's default instance through the provider
 * interface.
 */
package com.vmware.vide.vlogbrowser.ws;

import com.vmware.vide.vlogbrowser.core.ILogBrowserManager;
import com.vmware.vide.vlogbrowser.core.ILogBrowserManagerProvider;

public class WsLogBrowserManagerProvider implements ILogBrowserManagerProvider {

	public ILogBrowserManager getLogBrowserManager() {
		return LogBrowserWsPlugin.getDefault().getLogBrowserManager();
	}

}
