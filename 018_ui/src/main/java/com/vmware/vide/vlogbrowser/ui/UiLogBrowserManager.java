/*
 * Supplies the UI with log-format templates for a connection, works out whether an ESX host is ESX
 * or ESXi, detects archive types, and saves and restores the recent host, directory and format
 * choices in the plug-in preference store. Format lookups are cached per connection name in one of
 * two inherited maps, chosen by knownPathOnly. On a cache miss, the target manager resolves the
 * target, and the result is either every parsed template or the formats that match the host type
 * and version. Preferences are loaded in the constructor and written by savePreferences.
 */
package com.vmware.vide.vlogbrowser.ui;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.vlogbrowser.core.AbstractLogBrowserManager;
import com.vmware.vide.vlogbrowser.core.model.LogSystemType;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.core.utils.Utils;
import com.vmware.vide.vlogbrowser.ui.dialogs.LogDialog;
import com.vmware.vide.vlogbrowser.ui.runners.TimedThreadRunner;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Manager class used to perform Log Browser operations.
 * 
 */
public class UiLogBrowserManager extends AbstractLogBrowserManager {
	/**
	 * Preference keys. PREF_DIR and PREF_FORMAT are prefixes that get "Key" or "Value" plus an
	 * index appended, for example "RecentDirKey0".
	 */
	private static final String PREF_CUSTOM_TEMPLATE_DIR = "template-dirs";
	private static final String PREF_HOST = "RecentHost";
	private static final String PREF_DIR = "RecentDir";
	private static final String PREF_FORMAT = "RecentFormat";

	/** Constructor. */
	public UiLogBrowserManager() {
		super();
		// Loading here fills the inherited template directories and recent-host fields before any
		// lookup or save uses them.
		loadPreferences();
	}

	/**
	 * Unlike getLogFormatsByHost, this variant creates targets it does not know yet. A cached
	 * array is returned as is, including an empty one stored after a failure, so later calls for
	 * the same name do not contact the target manager again.
	 */
	public LogxFile[] getLogFormatsByHostService(String connectionName, boolean knownPathOnly) {
		Map<String, LogxFile[]> map = knownPathOnly ? absolutePathFormats : allFormats;
		LogxFile[] result = map.get(connectionName);
		if (result == null) {
			try {
				ITargetManager targetMgr = TargetManagerPlugin.getTheTargetManager();
				ITarget target;

				// Note: the target is used to lookup whether the host/system is
				// an ESX, ESXi, or neither (e.g. linux OS). This determines
				// which formats we'll return. Targets that are not yet known
				// are created; remote ones are accessed as root.
				if (connectionName.endsWith("localhost")) {
					// Names ending in "localhost", such as "localhost" itself, become "localhost"
					// targets with no user id set. All other names become "esx" targets.
					target = targetMgr.findTarget(connectionName);
					if (target == null) {
						target = targetMgr.createTarget("localhost", connectionName, connectionName); //$NON-NLS-1$
						if (target == null) {
							// The early empty returns skip the map.put below, so a later call with
							// the same name tries again.
							return new LogxFile[0];
						}
					}
				} else {
					target = targetMgr.findTarget(connectionName);
					if (target == null) {
						target = targetMgr.createTarget("esx", connectionName, connectionName); //$NON-NLS-1$
						if (target == null) {
							return new LogxFile[0];
						}
					}
					// Runs on every cache miss for a remote name, whether the target was just
					// found or just created.
					target.setUserId("root"); //$NON-NLS-1$
				}

				// If all templates are to be shown for this connection, return
				// every parsed template rather than the host-specific ones.
				boolean showAllTemplates = isShowAllTemplates(connectionName);
				// The all-templates result is returned before map.put and is not cached. Templates
				// are parsed only when the inherited list is still empty.
				if (showAllTemplates) {
					if (logxTemplates.isEmpty()) {
						parseLogxTemplates();
					}
					return logxTemplates.toArray(new LogxFile[0]);
				}

				// The host type and its version together pick the template set that
				// getLogFormatsByHosttype returns.
				String hostType = getHostType(target, false);
				String hostVer = Utils.getSafeEsxVersion(target,hostType);

				result = getLogFormatsByHosttype(hostType, hostVer, knownPathOnly);
			} catch (Exception e) {
				// After a failure, result stays null and falls through to the empty array that
				// gets cached.
				clearHostFormats(connectionName);
				e.printStackTrace();
			}
			if (result == null) {
				result = new LogxFile[0];
			}
			map.put(connectionName, result);
			return result;
		}
		return result;
	}

	/**
	 * Writes the map as indexed key/value pairs in key-set order. For example, {"h1" ->
	 * "/var/log"} under "RecentDir" becomes RecentDirKey0=h1 and RecentDirValue0=/var/log.
	 */
	private void saveMapToPref(Map<String, String> map, IPreferenceStore prefStore, String pref) {
		String[] keys = map.keySet().toArray(new String[0]);
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String value = map.get(key);
			prefStore.putValue(pref + "Key" + i, key);
			prefStore.putValue(pref + "Value" + i, value);
		}
	}

	/**
	 * Reads pairs from index 0 up to the first empty key; IPreferenceStore.getString returns ""
	 * for an absent name. Pairs with an empty value are skipped but the scan goes on. Entries are
	 * added to the map without clearing it first.
	 */
	private void restoreMapFromPref(Map<String, String> map, IPreferenceStore prefStore, String pref) {
		int i = 0;
		for (;; i++) {
			String key = prefStore.getString(pref + "Key" + i);
			String value = prefStore.getString(pref + "Value" + i);
			if (key.length() == 0) {
				break;
			}
			if (value.length() > 0) {
				map.put(key, value);
			}
		}
	}

	@Override
	public void savePreferences() {
		IPreferenceStore pref = LogBrowserUiPlugin.getDefault().getPreferenceStore();
		// Joins the directories with File.pathSeparator, for example {"/a", "/b"} becomes "/a:/b"
		// on Unix. A separator is added only after something has been appended.
		String[] dirs = fCustomTemplateDirs;
		String merged = ""; //$NON-NLS-1$
		for (int i = 0; i < dirs.length; i++) {
			String dir = dirs[i];
			if (merged.length() > 0) {
				merged += File.pathSeparator;
			}
			merged += dir;
		}

		pref.putValue(PREF_CUSTOM_TEMPLATE_DIR, merged);
		pref.putValue(PREF_HOST, fRecentHost);
		saveMapToPref(fRecentHostDirs, pref, PREF_DIR);
		saveMapToPref(fRecentHostFormats, pref, PREF_FORMAT);
	}

	public void loadPreferences() {
		IPreferenceStore pref = LogBrowserUiPlugin.getDefault().getPreferenceStore();
		String dirsPref = pref.getString(PREF_CUSTOM_TEMPLATE_DIR);
		// An empty preference keeps the current directories. The split undoes the join done in
		// savePreferences.
		if (dirsPref.length() > 0) {
			String[] dirs = dirsPref.split(File.pathSeparator);
			fCustomTemplateDirs = dirs;
		}
		// Becomes "" when the preference was never stored.
		fRecentHost = pref.getString(PREF_HOST);
		restoreMapFromPref(fRecentHostDirs, pref, PREF_DIR);
		restoreMapFromPref(fRecentHostFormats, pref, PREF_FORMAT);
	}

	@Override
	public LogxFile[] getLogFormatsByHost(String connectionName, boolean knownPathOnly) {
		Map<String, LogxFile[]> map = knownPathOnly ? absolutePathFormats : allFormats;
		LogxFile[] result = map.get(connectionName);
		if (result == null) {
			try {
				ITargetManager targetMgr = TargetManagerPlugin.getTheTargetManager();
				ITarget target = targetMgr.findTarget(connectionName);
				// An unknown connection gets an empty array that is not cached.
				if (target == null) {
					return new LogxFile[0];
				}

				// If all templates are to be shown for this connection, return
				// every parsed template rather than the host-specific ones.
				boolean showAllTemplates = isShowAllTemplates(connectionName);
				if (showAllTemplates) {
					if (logxTemplates.isEmpty()) {
						parseLogxTemplates();
					}
					return logxTemplates.toArray(new LogxFile[0]);
				}

				String hostType = getHostType(target, false);
				String hostVer = Utils.getSafeEsxVersion(target,hostType);

				result = getLogFormatsByHosttype(hostType, hostVer, knownPathOnly);
			} catch (Exception e) {
				clearHostFormats(connectionName);

				LogDialog dialog = new LogDialog(Display.getDefault().getActiveShell(),
						"Error Parsing Templates", null, //$NON-NLS-1$
						"A file read error prevented parsing .logx templates for " + connectionName, //$NON-NLS-1$
						MessageDialog.ERROR, new String[] {IDialogConstants.OK_LABEL}, 0); // OK
																							// is
																							// the
																							// default
				dialog.setMessage("Error preventing read and parse: " + e.getMessage()); //$NON-NLS-1$
				// The dialog does not block, so the empty result is cached and returned while it
				// stays open.
				dialog.setBlockOnOpen(false);
				dialog.open();

				e.printStackTrace();
			}
			if (result == null) {
				result = new LogxFile[0];
			}
			map.put(connectionName, result);
			return result;
		}
		return result;
	}

	/**
	 * Returns "ESXi", "ESX" or "Error contacting host". A null target or a target that is not
	 * "esx" gets the error text at once, with no dialog.
	 */
	protected String getSpecificESXType(final ITarget target) {
		if (target == null || !target.getTargetType().equals("esx")) { //$NON-NLS-1$
			return "Error contacting host"; //$NON-NLS-1$
		}

		/**
		 * Use array to work around final variables can be accessed from within
		 * inner classes rule.
		 * 
		 * Array's valid elements: <br>
		 * [0] - ESX type <br>
		 * [1] - failure message
		 * */
		final String[] rseResponseStringsArr = new String[2];

		// syncExec blocks the caller until the UI-thread work is done, so the array is filled
		// before it is read at the return.
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				final String connectionName = target.getName();
				// This is what will be executed by the TRunner thread below.
				final Runnable runnable = new Runnable() {
					public void run() {
						try {
							// isVisor contacts the host, which is why it runs on its own timed
							// thread rather than the UI thread.
							rseResponseStringsArr[0] = target.isVisor() ? "ESXi" : "ESX"; //$NON-NLS-1$ //$NON-NLS-2$
						} catch (Exception e) {
							rseResponseStringsArr[0] = "Error contacting host"; //$NON-NLS-1$
							rseResponseStringsArr[1] = e.getMessage();
						}
					}
				};

				// Show a progress dialog while the host type is requested.
				Shell shell = Display.getDefault().getActiveShell();
				ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);

				// Run thread with timeout support.
				final TimedThreadRunner timedRunner = new TimedThreadRunner();
				// Fork is true, so the probe runs off the UI thread while the dialog stays
				// responsive. Cancel is false, so the user cannot stop it.
				try {
					// Launches the Progress Monitor dialog
					progressDialog.run(true, // fork
							false, // cancelable
							new IRunnableWithProgress() {
								public void run(IProgressMonitor monitor) throws InvocationTargetException,
										InterruptedException {
									monitor.setTaskName("Connecting to " //$NON-NLS-1$
											+ connectionName
											+ " to determine ESX type..."); //$NON-NLS-1$
									try {
										timedRunner.run(new Thread(runnable, "ESX/ESXi check"), //$NON-NLS-1$
												45); // seconds
									} catch (TimeoutException e) {
										// A timeout after 45 seconds is rethrown as
										// InterruptedException, so progressDialog.run throws and
										// the catch below records the error.
										throw new InterruptedException(e.getMessage());
									}
								}
							});
				} catch (Exception e) {
					// Any failure of the dialog run, including a timeout, leaves the error text in
					// slot 0 and the exception message in slot 1.
					rseResponseStringsArr[0] = "Error contacting host"; //$NON-NLS-1$
					rseResponseStringsArr[1] = e.getMessage();
				}

				// Only the error case produces a dialog and console output. Success returns
				// quietly.
				if (rseResponseStringsArr[0].equals("Error contacting host")) { //$NON-NLS-1$
					String errorMsg = "While creating a connection to " //$NON-NLS-1$
							+ connectionName + " to retrieve information, a failure occurred.\n" //$NON-NLS-1$
							+ "Please check the" //$NON-NLS-1$
							+ " connection to '" //$NON-NLS-1$
							+ connectionName + "' using the Remote Systems view" //$NON-NLS-1$
							+ " (Menu:Window-->Show View-->Remote Systems).\n\n\n" //$NON-NLS-1$
							+ rseResponseStringsArr[1];

					LogDialog dialog = new LogDialog(shell, "Target Lookup Error", null, //$NON-NLS-1$
							"A connection problem prevented contacting " + connectionName, //$NON-NLS-1$
							MessageDialog.ERROR, new String[] {IDialogConstants.OK_LABEL}, 0); // OK
																								// is
																								// the
																								// default
					dialog.setMessage(errorMsg);
					// The dialog does not block, so the error string is returned right away.
					dialog.setBlockOnOpen(false);
					dialog.open();

					System.err.println(errorMsg);
				}
			}
		});
		return rseResponseStringsArr[0];
	}

	/**
	 * Runs getArchiveFileType under a progress dialog and hands back its value through a
	 * one-element array. If the run throws, the error is logged and the slot stays null, so null
	 * is returned.
	 */
	public LogSystemType getTgzFileType(final String host, final String archiveFilePath) {
		final LogSystemType[] result = new LogSystemType[1];
		IRunnableWithProgress determineHostTypeRunner = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				result[0] = getArchiveFileType(host, archiveFilePath, monitor);
			}
		};

		// Launch the Progress Monitor dialog.
		try {
			Shell shell = Display.getDefault().getActiveShell();
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			// With fork false, the runnable runs in the calling thread and cannot be cancelled.
			dialog.run(false, false, determineHostTypeRunner);
		} catch (Exception e) {
			System.err.println("Error determining TGZ File Type: " + e.getMessage());
			e.printStackTrace();
			LogBrowserUiPlugin.log(e);
		}

		return result[0];
	}

	/**
	 * A dialog-free variant: it uses a NullProgressMonitor and returns null after logging any
	 * failure.
	 */
	public LogSystemType getTgzFileTypeService(String host, String archiveFilePath) {
		final LogSystemType[] result = new LogSystemType[1];
		try {
			result[0] = getArchiveFileType(host, archiveFilePath, new NullProgressMonitor());
		} catch (Exception e) {
			System.err.println("Error determining TGZ File Type: " + e.getMessage());
			e.printStackTrace();
			LogBrowserUiPlugin.log(e);
			result[0] = null;
		}
		return result[0];
	}
}
