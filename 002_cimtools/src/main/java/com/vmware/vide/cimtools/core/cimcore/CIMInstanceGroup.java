/*
 * Tree node that lists a class's instances. It loads them lazily on first expansion through an
 * EnumCIMInstances job and refreshes the browser view when they arrive.
 */
package com.vmware.vide.cimtools.core.cimcore;

import com.vmware.vide.cimtools.core.cimclient.EnumCIMInstances;
import com.vmware.vide.cimtools.ui.cimbrowser.BrowserView;
import com.vmware.vide.cimtools.utils.CIMToolsException;
import com.vmware.vide.cimtools.utils.UtilDialog;

import java.util.ArrayList;

import javax.cim.CIMInstance;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class CIMInstanceGroup extends CIMTreeData {

	private CIMClassData cimclass;
	/**
	 * Null means not yet loaded or the last load failed; a non-null list, even an empty one, means
	 * loading is in progress or done.
	 */
	private ArrayList<CIMInstanceData> instances;

	public CIMInstanceGroup(CIMClassData parent) {
		super(parent, getGroupTitle(0));
		this.cimclass = parent;
		this.instances = null;
		this.image = getImage(cimclass.isAssociation() ? "assoc-instance.png"
				: "class-instance.png");
	}
	
	public boolean isValid() {
		return cimclass != null;
	}
	
	public synchronized Object[] getChildren(final String viewid, final int viewtype) {
		// The first call schedules the job and returns an empty array. Later calls while the job
		// runs return whatever has been added so far, without starting another job.
		if (instances == null) {
			instances = new ArrayList<CIMInstanceData>();
			final EnumCIMInstances job = new EnumCIMInstances(
					cimclass.getCIMHost(), cimclass.getObjectPath());
			job.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					try {
						if (event.getResult().isOK()) {
							ArrayList<CIMInstance> insts = job.getWBEMResult();
							for (CIMInstance inst : insts) {
								CIMInstanceData instdata = new CIMInstanceData(
										parent, cimclass, inst);
								if (instdata.isValid()) {
									// Adds happen under the group's lock because getChildren reads
									// the list from another thread.
									synchronized (CIMInstanceGroup.this) {
										instances.add(instdata);
									}
								}
							}
							BrowserView.refreshView(viewid, false, null);
							// Returning here keeps the list, while every failure path falls
							// through to the reset below.
							return;
						} else if (job.getException() != null) {
							UtilDialog.openDialog(job.getException());
						}
					} catch (CIMToolsException exp) {
						UtilDialog.openDialog(exp);
					} catch (Exception e) {
						UtilDialog
								.openDialog(CIMToolsException
										.createCommonException(e.getMessage(),
												e));
					}
					// Allow the enumeration to be retried on the next expansion
					synchronized (CIMInstanceGroup.this) {
						instances = null;
					}
				}
			});
			job.schedule();
			return new Object[0];
		} else {
			return instances.toArray();
		}
	}

}
