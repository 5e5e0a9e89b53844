package com.vmware.vide.cimtools.utils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility class.
 * 
 */
public class Utils {

	/**
	 * Builds a URL from its parts; returns null if the host is missing or the
	 * URL is malformed.
	 */
	public static URL getUrl(final String host, final String protocol,
			final int port, final String file) {
		URL url = null;
		// A missing host yields null silently, without a dialog.
		if (null == host || host.isEmpty()) {
			return null;
		}
		try {
			url = new URL(protocol, host, port, file);
		} catch (MalformedURLException e) {
			// The error dialog is shown, then null is returned, so callers must check for null.
			UtilDialog.openDialog(CIMToolsException.createCommonException(
					e.getMessage(), e));
			url = null;
		}
		return url;
	}

}
