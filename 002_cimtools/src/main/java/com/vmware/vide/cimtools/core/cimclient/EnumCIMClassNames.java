/*
 * Job that fetches the class names under an object path through getEnumClassNames and keeps them
 * for getWBEMResult. A failure is stored in the inherited exception field, and the previous list
 * is left in place.
 */
package com.vmware.vide.cimtools.core.cimclient;

import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.cimtools.utils.CIMToolsException;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMObjectPath;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 
 * The job to enumerate class names of a CIM server.
 * 
 */
public class EnumCIMClassNames extends CIMClientAccess {

	private static final String JOB_TITLE = "[WBEM] Enumerate CIM Classe names ";
	
	private CIMHost cimhost;
	private CIMObjectPath cimobjpath;
	private boolean deep;
	private List<CIMObjectPath> resultclasses;
	
	public EnumCIMClassNames(CIMHost host, CIMObjectPath objpath, boolean deep)
	{
		// With a null path the title uses the host's text, so the host must not be null then.
		super(JOB_TITLE + " for " + (objpath != null ? objpath.toString() : host.getText()));
		this.deep = deep;
		cimhost = host;
		cimobjpath = objpath;
		// Starts empty so that getWBEMResult does not return null before the job has run.
		resultclasses = new ArrayList<CIMObjectPath>();
	}

	public CIMHost getCIMHost() {
		return cimhost;
	}
	
	/**
	 * Get the list of class names from enumeration.
	 * @return The class names.
	 */
	public List<CIMObjectPath> getWBEMResult() { return resultclasses; }
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask(TASK_WBEM_OPERATION, 100);
			// Only a successful call replaces the list; on an exception the old list remains.
			resultclasses = getEnumClassNames(cimhost, cimobjpath, deep, monitor);
			return Status.OK_STATUS;
		} catch (CIMToolsException e) {
			exception = e;
		} finally {
			monitor.done();
		}
		// Reached only through the catch block; failures are reported as CANCEL_STATUS.
		return Status.CANCEL_STATUS;
	}

	
}
