/*
 * Job that fetches full class definitions from a host and, for a whole-namespace enumeration,
 * rebuilds the host's class tree from them. run calls getEnumClasses and keeps the list, then
 * passes a copy to convertToCIMClassData, which attaches top-level classes to the host and hands
 * each subclass to an already built entry whose isSuperClassOf accepts it. The resulting map,
 * keyed by class name, goes to CIMHost.initializeBase.
 */
package com.vmware.vide.cimtools.core.cimclient;

import com.vmware.vide.cimtools.core.cimcore.CIMClassData;
import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.cimtools.core.cimcore.CIMTreeData;
import com.vmware.vide.cimtools.utils.CIMToolsException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.cim.CIMClass;
import javax.cim.CIMObjectPath;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 
 * The job to enumerate classes of a CIM server.
 * 
 */
public class EnumCIMClasses extends CIMClientAccess {

	private static final String JOB_TITLE = "[WBEM] Enumerate CIM Classes ";
	/**
	 * Hides the inherited constant of the same text.
	 */
	private static final String TASK_WBEM_OPERATION = "WBEM operation";
	
	private CIMHost cimhost;
	private CIMObjectPath cimobjpath;
	private boolean deep;
	private boolean localOnly;
	private boolean includeQualifiers;
	private boolean includeClassOrigin;
	private boolean initializebase;
	private List<CIMClass> resultclasses;
	
	public EnumCIMClasses(CIMHost host, CIMObjectPath objpath, 
			boolean deep, boolean localOnly,
			boolean includeQualifiers, boolean includeClassOrigin,
			boolean initializebase)
	{
		super(JOB_TITLE + " for " + (objpath != null ? objpath.toString() : host.getText()));
		this.deep = deep;
		this.localOnly = localOnly;
		this.includeQualifiers = includeQualifiers;
		this.includeClassOrigin = includeClassOrigin;
		cimhost = host;
		cimobjpath = objpath;
		// The host base is only initialized for a whole-namespace enumeration
		this.initializebase = (objpath == null || objpath.getObjectName() == null) && initializebase;
		resultclasses = new ArrayList<CIMClass>();
	}

	/**
	 * 
	 * @param host
	 * @param name The class name to enumerate from, in the host namespace.
	 * @param initializebase
	 */
	public EnumCIMClasses(CIMHost host, String name, boolean initializebase)
	{
		// Deep, not local-only, with qualifiers and without class origin; because the path holds
		// the class name, the base is initialized only when name is null.
		this(host, new CIMObjectPath(name, host.getNamespace()), 
				true, false, true , false, initializebase);
	}

	public CIMHost getCIMHost() { return cimhost; }
	
	/**
	 * Get the list of classes from enumeration.
	 * @return The classes as list of {@link CIMClass}.
	 */
	public List<CIMClass> getWBEMResult() { return resultclasses; }
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask(TASK_WBEM_OPERATION, 100);
			resultclasses = getEnumClasses(cimhost, cimobjpath, 
					deep, localOnly, includeQualifiers , includeClassOrigin, monitor);
			// Marks half of the 100 work units as done once the classes have arrived.
			monitor.worked(50);
			if (initializebase)
				cimhost.initializeBase(convertToCIMClassData(cimhost, null, new ArrayList<CIMClass>(resultclasses)));
			return Status.OK_STATUS;
		} catch (CIMToolsException e) {
			exception = e;
		} finally {
			monitor.done();
		}
		return Status.CANCEL_STATUS;
	}

	/**
	 * Sorts classes into a tree by repeated passes. For [B extends A, A], pass one skips B because
	 * no parent exists yet, creates A under the host and removes it; pass two lets A's entry take
	 * B and removes B, which empties the list.
	 */
	private LinkedHashMap<String, CIMClassData> convertToCIMClassData(
			CIMHost host, CIMClassData rootclass, List<CIMClass> allclasses) {
		LinkedHashMap<String, CIMClassData> classes = new LinkedHashMap<String, CIMClassData>();
		while (allclasses.size() > 0) {
			int remove_cnt = 0;
			for (Iterator<CIMClass> it = allclasses.iterator(); it.hasNext();) {
				CIMClass cimclass = it.next();
				String superclass = cimclass.getSuperClassName();
				if ((superclass == null)
						|| (rootclass != null && superclass
								.equals(rootclass.getClassName()))) {

					// run passes a null rootclass, so there only classes without a superclass take
					// this branch and get the host as parent.
					CIMTreeData parent = superclass == null ? host : rootclass;
					CIMClassData data = CIMClassData.createCIMClassData(parent,
							cimclass);
					// An invalid entry stays in the list, and later passes try it again.
					if (data.isValid()) {
						classes.put(data.getClassName(), data);
						it.remove();
						remove_cnt++;
					}
				} else {
					for (Iterator<CIMClassData> super_it = classes.values()
							.iterator(); super_it.hasNext();) {
						CIMClassData data = super_it.next();
						if (data.isSuperClassOf(cimclass, true)) {
							it.remove();
							remove_cnt++;
						}
					}
				}
			}
			// A pass that placed nothing ends the loop; without this, classes whose superclass
			// never arrives would loop forever.
			if (remove_cnt == 0) {
				break;
			}
		}
		// Classes whose superclass was never found are attached to the host
		if (allclasses.size() > 0) {
			for (Iterator<CIMClass> it = allclasses.iterator(); it.hasNext();) {
				CIMClassData data = CIMClassData.createCIMClassData(host, it.next());
				// Entries that are still invalid are left out of the map.
				if (data.isValid()) {
					classes.put(data.getClassName(), data);
				}
			}

		}
		// Insertion order follows the passes, parents before children; a repeated class name
		// replaces the value but keeps its first position.
		return classes;
	}
	
}
