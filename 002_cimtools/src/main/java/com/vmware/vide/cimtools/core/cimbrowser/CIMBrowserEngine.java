package com.vmware.vide.cimtools.core.cimbrowser;

import com.vmware.vide.cimtools.core.cimclient.EnumCIMClasses;
import com.vmware.vide.cimtools.core.cimcore.CIMClassData;
import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.cimtools.core.cimcore.CIMPropertyData;
import com.vmware.vide.cimtools.ui.cimbrowser.BrowserView;
import com.vmware.vide.cimtools.ui.cimbrowser.WBEMOperationView;
import com.vmware.vide.cimtools.utils.CIMToolsException;
import com.vmware.vide.cimtools.utils.UtilDialog;
import com.vmware.vide.target.api.ITarget;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * CIMBrowserEngine serves as a central store for all CIM hosts and CIM classes
 * of all views. At the beginning, there are no hosts or classes in each views.
 * Also it provides all interfaces to access these data.
 */

public class CIMBrowserEngine {

    /**
     * Hosts are keyed by CIM host name. A host stays here while any view list holds it, or from
     * the start of its enumeration until a failed one cleans it up.
     */
    private final Hashtable<String, CIMHost> cimhosts = new Hashtable<String, CIMHost>();
    private final ArrayList<CIMHost> inheritancehosts = new ArrayList<CIMHost>();
    private final ArrayList<CIMHost> schemahosts = new ArrayList<CIMHost>();
    private final ArrayList<CIMHost> instancehosts = new ArrayList<CIMHost>();

    private static CIMBrowserEngine cimbrowserengine = new CIMBrowserEngine();

    public static CIMBrowserEngine getDefault() {
	return cimbrowserengine;
    }

    /**
     * Classes are grouped per host, and each group is added and refreshed in one call. Classes
     * without a host are silently dropped.
     */
    public void addClassesInView(String viewid, CIMClassData[] classes)
	    throws CIMToolsException {
	if (viewid == null)
	    return;
	LinkedHashMap<CIMHost, ArrayList<CIMClassData>> hosts = collectClassesPerCIMHost(classes);
	for (Iterator<CIMHost> it = hosts.keySet().iterator(); it.hasNext();) {
	    CIMHost host = it.next();
	    ArrayList<CIMClassData> hostclasses = hosts.get(host);
	    addAllInView(viewid, host, false,
		    hostclasses.toArray(new CIMClassData[hostclasses.size()]));
	}
    }

    public synchronized void addClassesInView(final String viewid,
	    CIMHost host, boolean addallclasses, String[] classnames)
	    throws CIMToolsException {
	if (host == null || viewid == null)
	    return;
	CIMHost cimhost = findCIMHost(host);
	if (cimhost != null)
	    updateCIMClasses(viewid, cimhost, addallclasses, classnames);
	else {
	    cimhost = host;
	    final boolean refresh = true;
	    EnumCIMClasses job = new EnumCIMClasses(cimhost, null, refresh);
	    // The host is registered before the job runs, so that cleanUpUninitializedCIMHost, which
	    // requires it to be present, can remove it if enumeration fails.
	    cimhosts.put(host.getCIMHostName(), cimhost);
	    cimhost.setCurrentEnumCIMClassesJob(job);
	    job.schedule();
	    // A job that already reached NONE would never fire done, so in that case the classes are
	    // added inline instead.
	    if (job.getState() != Job.NONE) // not yet finished
		job.addJobChangeListener(new JobChangeAdapter() {
		    @Override
		    public void done(IJobChangeEvent event) {
			try {
			    if (!(event.getJob() instanceof EnumCIMClasses))
				return;
			    EnumCIMClasses resultjob = (EnumCIMClasses) event
				    .getJob();
			    if (!event.getResult().isOK()) {
				if (resultjob.getException() != null)
				    UtilDialog.openDialog(resultjob
					    .getException());
				cleanUpUninitializedCIMHost(resultjob
					.getCIMHost());
				return;
			    }
			    CIMHost cimhost = resultjob.getCIMHost();
			    updateCIMClasses(viewid, cimhost, addallclasses,
				    classnames);
			} catch (CIMToolsException e) {
			    UtilDialog.openDialog(e);
			}
		    }
		});
	    else {
		updateCIMClasses(viewid, cimhost, addallclasses, classnames);
	    }
	}
    }

    public void updateCIMClasses(String viewid, CIMHost host,
	    boolean addallclasses, String[] classnames)
	    throws CIMToolsException {

	// The WBEM operation view keeps no hosts. It is only refreshed, and the class names are
	// ignored.
	if (isWBEMOperationView(viewid)) {
	    try {
		WBEMOperationView.refreshView(false);
	    } catch (Exception e) {
		throw CIMToolsException.createCommonException(e.getMessage(), e);
	    }
	    return;
	}

	ArrayList<CIMClassData> classes = new ArrayList<CIMClassData>();
	// Null or empty names add no classes and raise no error, since demanded is then 0.
	if (classnames != null && classnames.length > 0)
	    classes = host.find(classnames);
	else
	    classes = new ArrayList<CIMClassData>();
	addAllInView(viewid, host, addallclasses,
		classes.toArray(new CIMClassData[classes.size()]));

	// check for partial or total failure in adding the demanded classes
	int demanded = classnames != null ? classnames.length : 0;
	int provided = classes.size();
	// Names are matched case-insensitively. The classes that were found are already in the view
	// when this throws. For example, demanding A, B and C with only A found throws "Unable to
	// access CIM class(es) B, C".
	if (demanded > provided) {
	    StringBuffer failclasses = new StringBuffer();
	    for (String name : classnames) {
		boolean added = false;
		for (CIMClassData addedclass : classes) {
		    if (addedclass.getCIMClassName().equalsIgnoreCase(name)) {
			added = true;
			break;
		    }
		}
		if (!added) {
		    failclasses.append(failclasses.toString().isEmpty() ? name
			    : ", " + name);
		}
	    }
	    throw CIMToolsException
		    .createCommonException("Unable to access CIM class(es) "
			    + failclasses, null);
	}
    }

    /*
     * Removes a CIMHost and its CIM classes from the given view.
     */
    public void removeHost(String viewid, CIMHost host) {
	// An unknown view id yields a fresh empty list. Nothing is removed from any view then, but the
	// host is still dropped from the store if no view holds it.
	ArrayList<CIMHost> hosts = getViewHosts(viewid);
	if (hosts.contains(host)) {
	    // first delete all of CIM Classes in this host
	    host.removeAllClasses(viewid);
	    // then delete itself in the hosts
	    hosts.remove(host);
	}
	/*
	 * The host is dropped from the central store once no view holds it
	 * any more.
	 */
	if (!inheritancehosts.contains(host) && !schemahosts.contains(host)
		&& !instancehosts.contains(host))
	    cimhosts.remove(host.getCIMHostName());
    }

    /**
     * For an unknown id a new list is returned on each call, so anything added to it is lost.
     */
    private ArrayList<CIMHost> getViewHosts(String viewid) {
	if (isInheritanceView(viewid))
	    return inheritancehosts;
	else if (isSchemaView(viewid))
	    return schemahosts;
	else if (isInstanceView(viewid))
	    return instancehosts;
	else
	    return new ArrayList<CIMHost>();
    }

    private void addAllInView(String viewid, CIMHost host,
	    boolean addallclasses, CIMClassData[] classes)
	    throws CIMToolsException {
	if (viewid == null || host == null)
	    return;
	ArrayList<CIMHost> viewhosts = getViewHosts(viewid);
	if (viewhosts != null) {
	    if (!viewhosts.contains(host)) {
		viewhosts.add(host);
	    }
	    // In the inheritance view, "all classes" adds every class of the host. The refresh gets
	    // null in place of a class array whenever addallclasses is set.
	    if (isInheritanceView(viewid) && addallclasses)
		host.addAllClassesToInheritance();
	    else if (classes.length > 0)
		host.addViewClasses(viewid, classes);
	    try {
		BrowserView.refreshView(viewid, true, addallclasses ? null
			: classes);
	    } catch (Exception e) {
		throw CIMToolsException.createCommonException(e.getMessage(), e);
	    }
	}
    }

    /**
     * Insertion order keeps hosts in the order they first appear among the classes. Grouping
     * relies on CIMHost equality and hashing.
     */
    private LinkedHashMap<CIMHost, ArrayList<CIMClassData>> collectClassesPerCIMHost(
	    CIMClassData[] classes) throws CIMToolsException {
	LinkedHashMap<CIMHost, ArrayList<CIMClassData>> hosts = new LinkedHashMap<CIMHost, ArrayList<CIMClassData>>();
	for (CIMClassData cimclass : classes) {
	    CIMHost host = cimclass.getCIMHost();
	    if (host != null) {
		if (hosts.containsKey(host)) {
		    hosts.get(host).add(cimclass);
		} else {
		    ArrayList<CIMClassData> cimclasses = new ArrayList<CIMClassData>();
		    cimclasses.add(cimclass);
		    hosts.put(host, cimclasses);
		}
	    }
	}
	return hosts;
    }

    /*
     * Returns an existing CIM host with the same CIM host name if it has been
     * initialized, else returns null.
     */
    public CIMHost findCIMHost(CIMHost host) {
	// Hashtable.contains tests values, not keys. The argument itself is returned only when it is
	// the stored instance, and otherwise the lookup falls back to matching by name.
	if (cimhosts.contains(host)
		&& cimhosts.get(host.getCIMHostName()).isInitialized())
	    return host;
	for (CIMHost cimhost : cimhosts.values())
	    if (cimhost.getCIMHostName().equals(host.getCIMHostName())
		    && cimhost.isInitialized()) {
		return cimhost;
	    }
	return null;
    }

    /*
     * Returns an existing CIM host for the target's host name and the
     * namespace if it has been initialized, else returns null.
     */
    public CIMHost findCIMHost(ITarget target, String namespace) {
	// Hosts match on the target's host name plus namespace. Uninitialized hosts, such as one still
	// enumerating, are never returned.
	for (CIMHost host : cimhosts.values())
	    if (host.getTarget().getHostName().equals(target.getHostName())
		    && host.getNamespace().equals(namespace)
		    && host.isInitialized()) {
		return host;
	    }
	return null;
    }

    /*
     * Returns the CIM host registered under the given CIM host name, else
     * returns null.
     */
    public CIMHost findCIMHost(String cimhostname) {
	if (cimhosts.containsKey(cimhostname))
	    return cimhosts.get(cimhostname);
	return null;
    }

    /*
     * Removes a CIM host (identified by hostname) if it was not initialized.
     */
    public void cleanUpUninitializedCIMHost(CIMHost host) {
	// Initialized hosts are never removed here. The removal is by name.
	if (!host.isInitialized() && cimhosts.containsValue(host)) {
	    cimhosts.remove(host.getCIMHostName());
	}
    }

    public String[] getAllCIMHostnames() {
	// The array is a snapshot, so later additions and removals do not change it.
	return cimhosts.keySet().toArray(new String[cimhosts.size()]);
    }

    /*
     * Looks up the class referenced by a reference property in the given
     * namespace, enumerating that namespace's classes first if needed, and
     * appends it to the property.
     */

    public synchronized void findClassForReferenceProperty(
	    final CIMPropertyData propertydata, CIMHost host,
	    String namespace, final String refclassname) {
	if (propertydata == null || refclassname == null)
	    return;
	// host must not be null, since its target is dereferenced here.
	CIMHost refhost = findCIMHost(host.getTarget(), namespace);
	if (refhost != null && refhost.isInitialized()) {
	    /*
	     * proceed immediately if hosts exists and is initialized
	     */
	    CIMClassData refclass = refhost.find(refclassname);
	    if (refclass != null && refclass.isValid()) {
		propertydata.appendReference(refclass);
		try {
		    BrowserView.refreshView("com.vmware.vide.cimtools.instanceview",
			    false, null);
		} catch (Exception e) {
		    // refresh failures are ignored here
		}
	    }
	} else {
	    EnumCIMClasses job = null;
	    if (refhost != null && refhost.getCurrentEnumCIMClassesJob() != null)
		job = refhost.getCurrentEnumCIMClassesJob();
	    else {
		// A host for the referenced namespace is created and registered before its enumeration is
		// scheduled.
		refhost = new CIMHost(host, namespace);
		/*
		 * create a Job for retrieving the classes
		 */
		job = new EnumCIMClasses(refhost, null, true);
		refhost.setCurrentEnumCIMClassesJob(job);
		cimhosts.put(refhost.getCIMHostName(), refhost);
		job.schedule();
	    }
	    if (job.getState() != Job.NONE) // not yet finished
		/*
		 * listens when is finished and ...
		 */
		job.addJobChangeListener(new JobChangeAdapter() {
		    @Override
		    public void done(IJobChangeEvent event) {
			try {
			    if (!(event.getJob() instanceof EnumCIMClasses))
				return;

			    EnumCIMClasses resultjob = (EnumCIMClasses) event
				    .getJob();

			    if (!event.getResult().isOK()) {
				if (resultjob.getException() != null)
				    UtilDialog.openDialog(resultjob
					    .getException());
				/*
				 * removes the host again if it could not be
				 * initialized
				 */
				cleanUpUninitializedCIMHost(resultjob
					.getCIMHost());
				return;
			    }
			    // looks up the referenced class among the just
			    // enumerated classes
			    CIMHost resulthost = resultjob.getCIMHost();
			    CIMClassData refclass = resulthost
				    .find(refclassname);
			    if (refclass != null && refclass.isValid()) {
				propertydata.appendReference(refclass);
				BrowserView.refreshView(
					"com.vmware.vide.cimtools.instanceview", false,
					null);
			    } else {
				// A referenced class that is missing after a successful enumeration is only
				// logged, not shown in a dialog.
				System.err
					.println("[ERROR] failed to find a referenced class "
						+ refclassname);
			    }
			} catch (CIMToolsException e) {
			    UtilDialog.openDialog(e);
			} catch (Exception e) {
			    UtilDialog.openDialog(CIMToolsException
				    .createCommonException(e.getMessage(), e));
			}
		    }
		});
	    /*
	     * ... otherwise the job has already finished, so the classes cached
	     * in the host are used directly
	     */
	    else {
		CIMClassData refclass = refhost.find(refclassname);
		if (refclass != null && refclass.isValid()) {
		    try {
			propertydata.appendReference(refclass);
			BrowserView.refreshView(
				"com.vmware.vide.cimtools.instanceview", false, null);
		    } catch (Exception e) {
			UtilDialog.openDialog(CIMToolsException
				.createCommonException(e.getMessage(), e));
		    }
		}
	    }
	}
    }

    /**
     * View ids must match exactly, with case significant. A null id gives false.
     */
    public static boolean isInheritanceView(String viewid) {
	return "com.vmware.vide.cimtools.inheritanceview".equals(viewid);
    }

    public static boolean isSchemaView(String viewid) {
	return "com.vmware.vide.cimtools.schemaview".equals(viewid);
    }

    public static boolean isInstanceView(String viewid) {
	return "com.vmware.vide.cimtools.instanceview".equals(viewid);
    }

    public static boolean isWBEMOperationView(String viewid) {
	return "com.vmware.vide.cimtools.wbemoperationview".equals(viewid);
    }

    /**
     * This checks by name only, so hosts still being enumerated count as existing.
     */
    public static boolean isHostExist(String hostname) {
	return getDefault().cimhosts.containsKey(hostname);
    }

    public static void addCIMClassesInView(String viewid, CIMHost host,
	    boolean allclass, String[] classnames) throws CIMToolsException {
	getDefault().addClassesInView(viewid, host, allclass, classnames);
    }

    public static void addCIMClassesInSchemaView(CIMClassData[] classes)
	    throws CIMToolsException {
	getDefault().addClassesInView("com.vmware.vide.cimtools.schemaview", classes);
    }

    public static void addCIMClassesInInstanceView(CIMClassData[] classes)
	    throws CIMToolsException {
	getDefault().addClassesInView("com.vmware.vide.cimtools.instanceview", classes);
    }

    /**
     * This returns a copy, which is empty for an unknown view id.
     */
    public static CIMHost[] getAllHostsInView(String viewid) {
	ArrayList<CIMHost> hosts = getDefault().getViewHosts(viewid);
	return hosts.toArray(new CIMHost[hosts.size()]);
    }

    public static void removeHostInView(String viewid, CIMHost host) {
	getDefault().removeHost(viewid, host);
    }

}
