/*
 * Job that lists the instance names of a class and wraps each returned object path in a
 * CIMInstance with no properties, so that getWBEMResult hands callers instance objects.
 */
package com.vmware.vide.cimtools.core.cimclient;

import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.cimtools.utils.CIMToolsException;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 
 * The job to enumerate instance names for a CIM class.
 * 
 */
public class EnumCIMInstanceNames extends CIMClientAccess {
	
	private static final String JOB_TITLE = "[WBEM] Enumerate CIM Instance Names ";
	
	private CIMHost cimhost;
	private CIMObjectPath cimobjpath;
	private List<CIMInstance> resultinstances;
	
	public EnumCIMInstanceNames(CIMHost host, CIMObjectPath path)
	{
		// Without a path the title is the bare job title.
		super(JOB_TITLE + ( path != null ? " for " + path.toString() : "" ));
		cimhost = host;
		cimobjpath = path;
		// One list is kept and reused across runs, so getWBEMResult always returns the same
		// object.
		resultinstances = new ArrayList<CIMInstance>();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask(TASK_WBEM_OPERATION, 100);
			List<CIMObjectPath> instances = getEnumInstanceNames(cimhost, cimobjpath, monitor);
			monitor.worked(50);
			// Cleared only after the enumeration succeeds; a failure leaves the previous instances
			// in place.
			resultinstances.clear();
			CIMInstance inst;
			for (CIMObjectPath instance : instances) {
				// Null is passed for the properties, so each instance carries only its path.
				inst = new CIMInstance(instance, null);
				resultinstances.add(inst);
			}
			return Status.OK_STATUS;
		} catch (CIMToolsException e) {
			exception = e;
		} finally {
			monitor.done();
		}
		// Reached only after a CIMToolsException has been stored.
		return Status.CANCEL_STATUS;
	}

	/**
	 * Get the list of instance from enumeration.
	 * @return The instances as list of {@link CIMInstance}.
	 */
	public List<CIMInstance> getWBEMResult() { return resultinstances; }
	
}
