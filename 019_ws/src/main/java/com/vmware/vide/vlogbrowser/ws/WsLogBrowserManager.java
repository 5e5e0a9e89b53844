/*
 * Implements the log browser manager on the web-service side. The preference methods and the plain
 * format lookup throw UnsupportedOperationException, while the type and format lookups resolve
 * targets and cache results. getLogFormatsByHostService finds or creates a target for a connection
 * name and classifies it through getHostType, which caches labels in the inherited hostType map.
 * It then caches the format array per connection in absolutePathFormats or allFormats, chosen by
 * knownPathOnly.
 */
package com.vmware.vide.vlogbrowser.ws;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.vlogbrowser.core.AbstractLogBrowserManager;
import com.vmware.vide.vlogbrowser.core.model.LogSystemType;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WsLogBrowserManager extends AbstractLogBrowserManager {

	protected List<String> customTypes = new ArrayList<String>();
	
	public void savePreferences() {
		throw new UnsupportedOperationException();
	}

	public void loadPreferences() {
		throw new UnsupportedOperationException();
	}

	public LogxFile[] getLogFormatsByHost(String connectionName,
			boolean knownPathOnly) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The server has no dialogs, so this is getTgzFileType.
	 */
	public LogSystemType getTgzFileTypeService(String host, String archiveFilePath) {
		return getTgzFileType(host, archiveFilePath);
	}

	/**
	 * Returns the same error label that getHostType caches, instead of throwing.
	 */
	protected String getSpecificESXType(ITarget target) {
		try {
			return target.isVisor() ? "ESXi" : "ESX";
		} catch (Exception e) {
			e.printStackTrace();
			return "Error contacting host";
		}
	}

	/**
	 * Returns null when the archive-type lookup throws either checked exception.
	 */
	public LogSystemType getTgzFileType(String host, String archiveFilePath) {
		try {
			return getArchiveFileType(host, archiveFilePath, null);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * Recomputes the label when none is cached, or when the cached label is the error text and
	 * retryOnError is set. esx targets map to ESXi or ESX, linux to "Linux SSH", localhost to
	 * "Local Filesystem", and any other type to the target's label. The error label is cached too.
	 */
	public String getHostType(ITarget target, boolean retryOnError) {
		String connectionName = target.getName();
		String ht = hostType.get(connectionName);
		if (ht==null || (ht.equals("Error contacting host") && retryOnError)) {
			String targetType = target.getTargetType();
			if (targetType.equals("esx")) {
				try {
					ht = target.isVisor() ? "ESXi" : "ESX";
				} catch (Exception e) {
					ht = "Error contacting host";
					e.printStackTrace();
				} 
			} else if (targetType.equals("linux"))
				ht = "Linux SSH";
			else if (targetType.equals("localhost"))
				ht = "Local Filesystem";
			else 
				ht = target.getLabel();
			hostType.put(connectionName, ht);
		}
		return ht;
	}
	
	@Override
	public LogxFile[] getLogFormatsByHostService(String connectionName, boolean knownPathOnly) {
		
		LogxFile[] result = null;
		// A separate cache is kept for each knownPathOnly setting, so the same connection can hold
		// two different arrays.
		Map<String, LogxFile[]> map = knownPathOnly?absolutePathFormats:allFormats;
		result = map.get(connectionName);
		if (result==null) {
			try {
				ITargetManager targetMgr = TargetManagerPlugin.getTheTargetManager();
				ITarget t = null;
				// Names ending in "localhost" become localhost targets; all others become esx
				// targets with user root. A null from createTarget returns an empty array without
				// caching it.
				if (connectionName.endsWith("localhost")) {
					t = targetMgr.findTarget(connectionName);
					if (t==null) {
						t = targetMgr.createTarget("localhost", connectionName, 
								connectionName);
						if (t==null) {
							return new LogxFile[]{};
						}
					}
				} else {
					t = targetMgr.findTarget(connectionName);
					if (t==null) {
						t = targetMgr.createTarget("esx", connectionName, 
								connectionName);
						if (t==null) {
							return new LogxFile[]{};
						}
					}
					t.setUserId("root");
				}
				boolean showAllTemplates = isShowAllTemplates(connectionName);
				// The full template list is parsed on first use and returned without being stored
				// in the per-connection cache.
				if (showAllTemplates) {
					if (logxTemplates.isEmpty()) {
						parseLogxTemplates();
					}
					result = logxTemplates.toArray(new LogxFile[]{});
					return result;
				}
				String hostType = getHostType(t, true);
				boolean isError = (t==null ||hostType=="Error contacting host");
				// If the host could not be contacted, the version is left empty instead of being
				// queried.
				String hostVer = isError?"":t.getESXVersion();
				result = getLogFormatsByHosttype(hostType, hostVer, knownPathOnly);
			} catch (Exception e) {
				// Any failure clears the host's formats, and the empty array stored below is then
				// returned for this connection on later calls.
				clearHostFormats(connectionName);
				e.printStackTrace();
			}
			if (result==null) {
				result = new LogxFile[]{};
			}
			map.put(connectionName, result);
			return result;
		}
		
		return result;
	}
}
