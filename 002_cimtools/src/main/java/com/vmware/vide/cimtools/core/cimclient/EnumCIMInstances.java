package com.vmware.vide.cimtools.core.cimclient;

import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.cimtools.utils.CIMToolsException;

import java.util.ArrayList;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 
 * The job to enumerate instances for a CIM class name.
 * 
 */
public class EnumCIMInstances extends CIMClientAccess {

	private static final String JOB_TITLE = "[WBEM] Enumerate CIM Instances ";
	
	private CIMHost cimhost;
	private CIMObjectPath cimobjpath;
	private boolean deep;
	private boolean localOnly;
	private boolean includeClassOrigin;
	private String[] propertyList;
	private ArrayList<CIMInstance> resultinstances;
	
	public EnumCIMInstances(CIMHost host, CIMObjectPath path,
			boolean deep, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
	{
		super(JOB_TITLE + ( path != null ? " for " + path.toString() : "" ));
		cimhost = host;
		cimobjpath = path;
		this.deep = deep;
		this.localOnly = localOnly;
		this.includeClassOrigin = includeClassOrigin;
		this.propertyList = propertyList;
		resultinstances = new ArrayList<CIMInstance>();
	}
	
	public EnumCIMInstances(CIMHost host, CIMObjectPath path)
	{
		// The defaults are deep and local-only, without class origin. The null property list
		// requests all properties, so the instances show their properties and key values.
		this(host, path, true, true, false, null);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Unlike the other jobs, this run never calls beginTask() or done() on the monitor.
		try {
			resultinstances = getEnumInstances(cimhost, cimobjpath,
					deep, localOnly, includeClassOrigin, propertyList, monitor);
			return Status.OK_STATUS;
		} catch (CIMToolsException e) {
			// On failure the earlier result list is kept, which is empty unless a previous run
			// succeeded.
			exception = e;
			return Status.CANCEL_STATUS;
		}
	}
	
	/**
	 * Get the list of instance from enumeration.
	 * @return The instances as list of {@link CIMInstance}.
	 */
	public ArrayList<CIMInstance> getWBEMResult() { return resultinstances; }
	
}
