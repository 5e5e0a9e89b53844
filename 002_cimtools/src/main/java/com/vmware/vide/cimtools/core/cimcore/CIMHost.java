/*
 * Represents one CIM server connection (target, URL, namespace, optional SSL protocol) as the root
 * node of the browser trees. It holds the class hierarchy loaded for that connection and each
 * browser view's chosen classes. The loaded root classes live in allclasses: initializeBase
 * installs them, links association classes, builds a name-sorted set, then marks the host
 * initialized. Each of the three view ids maps to a CIMBrowserViewData that keeps the classes that
 * view shows, resolved through find or findRoot against allclasses. restoreAll clears the base,
 * reruns class enumeration as a job, and on success rebinds every view's classes to the reloaded
 * hierarchy and refreshes the views.
 */
package com.vmware.vide.cimtools.core.cimcore;

import com.vmware.vide.cimtools.CIMToolsPlugin;
import com.vmware.vide.cimtools.core.cimclient.EnumCIMClasses;
import com.vmware.vide.cimtools.ui.cimbrowser.BrowserView;
import com.vmware.vide.cimtools.ui.cimbrowser.WBEMOperationView;
import com.vmware.vide.cimtools.utils.CIMToolsException;
import com.vmware.vide.cimtools.utils.UtilDialog;
import com.vmware.vide.cimtools.utils.Utils;
import com.vmware.vide.target.api.ITarget;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.graphics.Image;

public class CIMHost extends CIMTreeData {

	private final String namespace;
	private final URL hosturl;
	private final ITarget target;
	private final String sslProtocol;

	/**
	 * Root classes of the loaded hierarchy keyed by name, in insertion order. The find methods
	 * search them in that order, and initializeBase replaces the whole map.
	 */
	private Map<String, CIMClassData> allclasses;

	/**
	 * Every class from all subtrees, ordered by CIM class name; it is null until initializeBase
	 * has run.
	 */
	private SortedSet<Object> sortedclasses;

	/**
	 * Maps a view id to that view's class list. The constructor fills it with exactly three
	 * entries, so calls naming any other id are ignored.
	 */
	private final Map<String, CIMBrowserViewData> viewclasses;
	private EnumCIMClasses enumclassesjob;

	private boolean initialized;

	/**
	 * Per-view class list. Entries point at nodes in the host's hierarchy, which is why
	 * restoreClasses must remap them after a reload.
	 */
	private class CIMBrowserViewData {

		private final CIMHost cimhost;
		private final String viewid;
		private LinkedHashMap<String, CIMClassData> viewclasses;

		public CIMBrowserViewData(CIMHost host, String viewid) {
			this.cimhost = host;
			this.viewid = viewid;
			this.viewclasses = new LinkedHashMap<String, CIMClassData>();
		}

		public Object[] getAllClasses() {
			return viewclasses.values().toArray();
		}

		public void addViewClasses(CIMClassData[] classes) {
			for (CIMClassData cimclass : classes) {
				// The inheritance view stores the root that contains the class, while other views
				// store the matching node itself; a class not found in the loaded hierarchy is
				// skipped.
				CIMClassData found = isInheritanceView(viewid) ? findRoot(cimclass)
						: find(cimclass);
				if (found != null
						&& !viewclasses.containsKey(found.getCIMClassName())) {
					viewclasses.put(found.getClassName(), found);
				}
			}
		}

		public void addViewClasses(Map<String, CIMClassData> classes) {
			viewclasses.putAll(classes);
		}

		/**
		 * Removes by object identity and drops at most one entry for each given class; null or
		 * empty input does nothing.
		 */
		public void remove(CIMClassData[] classes) {
			if (classes != null && classes.length > 0) {
				for (CIMClassData cimclass : classes) {
					Iterator<CIMClassData> it = viewclasses.values().iterator();
					while (it.hasNext()) {
						if (it.next() == cimclass) {
							it.remove();
							break;
						}
					}
				}
			}
		}

		public void removeAll() {
			viewclasses.clear();
		}

		/**
		 * Rebuilds the map with the same keys and order, each value replaced by the root in the
		 * current allclasses whose subtree matches the old class; classes no longer found are
		 * dropped, with an error line on stderr.
		 */
		public void restoreClasses() {
			if (viewclasses.size() == 0) {
				return;
			}

			LinkedHashMap<String, CIMClassData> newclasses = new LinkedHashMap<String, CIMClassData>();
			Iterator<String> it = viewclasses.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				CIMClassData orgclass = viewclasses.get(key);
				CIMTreeData newelement = cimhost.findRoot(orgclass);
				if (newelement != null && newelement instanceof CIMClassData) {
					newclasses.put(key, (CIMClassData) newelement);
				} else {
					System.err.println("[ERROR] failed to find a class "
							+ orgclass.getCIMClassName());
				}
			}

			this.viewclasses = newclasses;
		}

	}

	public CIMHost(ITarget target, URL hosturl, String namespace, String sslProtocol) {
		// The node name is the target's host name, or null when there is no target.
		super(null, target != null ? target.getHostName() : null);
		this.target = target;
		this.hosturl = hosturl;
		this.namespace = namespace;
		this.sslProtocol = sslProtocol;
		this.allclasses = new LinkedHashMap<String, CIMClassData>();
		this.viewclasses = new LinkedHashMap<String, CIMBrowserViewData>();
		this.viewclasses.put("com.vmware.vide.cimtools.inheritanceview",
				new CIMBrowserViewData(this,
						"com.vmware.vide.cimtools.inheritanceview"));
		this.viewclasses.put("com.vmware.vide.cimtools.schemaview",
				new CIMBrowserViewData(this,
						"com.vmware.vide.cimtools.schemaview"));
		this.viewclasses.put("com.vmware.vide.cimtools.instanceview",
				new CIMBrowserViewData(this,
						"com.vmware.vide.cimtools.instanceview"));
		this.enumclassesjob = null;
		this.initialized = false;

	}
	
	/**
	 * Builds the URL from the target's host name, so target must not be null here.
	 */
	public CIMHost(ITarget target, String scheme, int port, String namespace, String sslProtocol) {
		this(target, Utils.getUrl(
				target.getHostName(), scheme, port, ""), namespace, sslProtocol);
	}

	/**
	 * Copies the target, URL and namespace but not the SSL protocol, which is left null.
	 */
	public CIMHost(CIMHost orghost) {
		this(orghost.target, orghost.hosturl, orghost.namespace, null);
	}

	/**
	 * Uses the same target and URL under another namespace; the SSL protocol is again left null.
	 */
	public CIMHost(CIMHost orghost, String namespace) {
		this(orghost.target, orghost.hosturl, namespace, null);
	}

	@Override
	public boolean isValid() {
		// A host is usable only with a target, a URL and a non-empty namespace.
		return target != null && hosturl != null && namespace != null
				&& !namespace.isEmpty();
	}

	@Override
	public Object[] getChildren(String viewid, int viewtype) {
		// Only view type 1 lists classes, and only for one of the three registered view ids;
		// everything else gets an empty array.
		if (viewtype == 1
				&& viewclasses.containsKey(viewid)) {
			return viewclasses.get(viewid).getAllClasses();
		} else {
			return new Object[0];
		}
	}

	@Override
	public String getText() {
		return getCIMHostName();
	}

	@Override
	public Image getImage() {
		// Only targets of type esx get an icon; target must be non-null here.
		if (target.getTargetType().equals("esx")){
			return CIMToolsPlugin.getDefault().getImage("virtualMachine.png");
		}
		return null;
	}

	/**
	 * Display name is the URL text, a slash, the namespace, then the user id in parentheses when
	 * it is non-empty; namespace root/cimv2 with user admin ends in /root/cimv2(admin).
	 */
	public String getCIMHostName() {
		String username = target.getUserId();
		username = username != null && !username.isEmpty() ? "(" + username
				+ ")" : "";
		return hosturl.toString() + "/" + namespace + username;
	}

	public String getNamespace() {
		return namespace;
	}

	public URL getHostURL() {
		return hosturl;
	}
	
	public String getSslProtocol() {
		return sslProtocol;
	}

	public String getUsername() {
		return target.getUserId();
	}

	public String getPassword(boolean prompt) {
		return target.getPassword(prompt);
	}

	public ITarget getTarget() {
		return target;
	}

	/**
	 * The job and the initialized flag are read and written under the host's lock, so a job thread
	 * and the UI see each other's updates.
	 */
	public synchronized EnumCIMClasses getCurrentEnumCIMClassesJob() {
		return enumclassesjob;
	}

	public synchronized void setCurrentEnumCIMClassesJob(EnumCIMClasses job) {
		this.enumclassesjob = job;
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	private synchronized void setInitialized(boolean init) {
		this.initialized = init;
	}

	/**
	 * Order matters: the map must be in place before associations are linked and the sorted set is
	 * built. Initialized is set last, so isInitialized is true only once both are ready. The given
	 * map is used directly, not copied.
	 */
	public void initializeBase(Map<String, CIMClassData> classes)
			throws CIMToolsException {
		this.allclasses = classes;
		collectAssociatedClasses();
		setSortedClasses();
		setInitialized(true);
	}

	public void addViewClasses(String viewid, CIMClassData[] classes) {
		if (viewclasses.containsKey(viewid)) {
			viewclasses.get(viewid).addViewClasses(classes);
		}
	}

	/**
	 * Replaces the inheritance view's contents with every root class, keyed and ordered as in
	 * allclasses.
	 */
	public void addAllClassesToInheritance() {
		CIMBrowserViewData viewdata = viewclasses
				.get("com.vmware.vide.cimtools.inheritanceview");
		viewdata.removeAll();
		viewdata.addViewClasses(allclasses);
	}

	public void restoreAll() throws CIMToolsException {
		// Because the map is cleared first, find returns null until the new enumeration has
		// repopulated the hierarchy.
		this.allclasses.clear();
		EnumCIMClasses job = new EnumCIMClasses(this, null, true);
		job.setUser(true);
		job.addJobChangeListener(new JobChangeAdapter() {

			@Override
			public void done(IJobChangeEvent event) {
				// On success each view remaps its classes and is refreshed; a refresh failure
				// shows a dialog and the loop moves on to the next view.
				if (event.getResult().isOK()) {
					for (CIMBrowserViewData vdata : viewclasses.values()) {
						vdata.restoreClasses();
						try {
							BrowserView.refreshView(vdata.viewid, false, null);
							WBEMOperationView.refreshView(false);
						} catch (Exception e) {
							UtilDialog
									.openDialog(CIMToolsException
											.createCommonException(
													e.getMessage(), e));
						}
					}
				} else if (event.getJob() instanceof EnumCIMClasses) {
					// On failure the job's own exception, if it has one, is shown.
					CIMToolsException exp = ((EnumCIMClasses) event.getJob())
							.getException();
					if (exp != null) {
						UtilDialog.openDialog(exp);
					}
				}

			}
		});
		job.schedule();

	}

	public void remove(String viewid, CIMClassData[] cimclass) {
		if (viewclasses.containsKey(viewid)) {
			viewclasses.get(viewid).remove(cimclass);
		}
	}

	public void removeAllClasses(String viewid) {
		if (viewclasses.containsKey(viewid)) {
			CIMBrowserViewData data = viewclasses.get(viewid);
			data.removeAll();
		}
	}

	public void removeAllViewClasses(boolean removebase) {
		for (CIMBrowserViewData data : viewclasses.values()) {
			data.removeAll();
		}
		// With removebase false the loaded hierarchy stays, so views can be refilled without
		// reloading.
		if (removebase) {
			this.allclasses.clear();
		}
	}

	/**
	 * Searches each root's subtree in allclasses order and returns the first match, or null.
	 */
	public CIMClassData find(String classname) {
		for (CIMClassData cimclass : this.allclasses.values()) {
			CIMClassData data = cimclass.find(classname);
			if (data != null) {
				return data;
			}
		}
		return null;
	}

	public CIMClassData find(CIMClassData classdata) {
		for (CIMClassData cimclass : this.allclasses.values()) {
			CIMClassData data = cimclass.find(classdata);
			if (data != null) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Searches like find but returns the root whose subtree holds the match, not the match itself.
	 */
	public CIMClassData findRoot(CIMClassData classdata) {
		for (CIMClassData cimclass : this.allclasses.values()) {
			CIMClassData data = cimclass.find(classdata);
			if (data != null) {
				return cimclass;
			}
		}
		return null;
	}

	/**
	 * Names that are not found, or whose class is not valid, are left out, so the list can be
	 * shorter than the input.
	 */
	public ArrayList<CIMClassData> find(String[] classnames) {
		ArrayList<CIMClassData> classes = new ArrayList<CIMClassData>();
		for (String name : classnames) {
			CIMClassData classdata = find(name);
			if (classdata != null && classdata.isValid()) {
				classes.add(classdata);
			}
		}
		return classes;
	}

	public SortedSet<Object> getSortedCIMClasses() {
		return sortedclasses;
	}

	/**
	 * Runs in two passes: every class is cleaned before any association class collects, so the
	 * order of allclasses cannot make a clean run after a collect.
	 */
	private void collectAssociatedClasses() {
		for (CIMClassData data : this.allclasses.values()) {
			data.cleanSchemaElements();
		}
		for (CIMClassData data : this.allclasses.values()) {
			if (data instanceof CIMAssocClassData) {
				((CIMAssocClassData) data).collectAssociatedClasses();
			}
		}
	}

	private void setSortedClasses() {
		// Sorted by a class name
		sortedclasses = new TreeSet<Object>(new Comparator<Object>() {
			@Override
			public int compare(Object arg1, Object arg2) {
				String classname1 = arg1 instanceof CIMClassData ? ((CIMClassData) arg1)
						.getCIMClassName() : arg1.toString();
				String classname2 = arg2 instanceof CIMClassData ? ((CIMClassData) arg2)
						.getCIMClassName() : arg2.toString();
				return classname1.compareTo(classname2);
			}
		});
		for (CIMClassData data : this.allclasses.values()) {
			sortedclasses.addAll(data.getAllCIMClass());
		}
	}

}
