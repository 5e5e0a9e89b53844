/*
 * Groups the instances that reference one CIM instance under a References node and loads them
 * lazily. The first getChildren call schedules a background job that enumerates references on the
 * instance's host and returns an empty array at once. On success the listener swaps in the loaded
 * list and refreshes the view so the tree asks again; on failure it shows an error dialog and
 * resets the list so a later call retries.
 */
package com.vmware.vide.cimtools.core.cimcore;

import com.vmware.vide.cimtools.core.cimclient.EnumCIMReferences;
import com.vmware.vide.cimtools.ui.cimbrowser.BrowserView;
import com.vmware.vide.cimtools.utils.CIMToolsException;
import com.vmware.vide.cimtools.utils.UtilDialog;

import java.util.ArrayList;

import javax.cim.CIMInstance;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class CIMReferenceGroup extends CIMTreeData {
   private CIMInstanceData refdata;
   /**
    * Null means not loaded or a failed load; an empty list marks a load in progress, so calls
    * while the job runs return nothing instead of starting more jobs. Volatile because the job
    * listener writes it from another thread.
    */
   private volatile ArrayList<CIMInstanceData> instances;
   
   public CIMReferenceGroup(CIMInstanceData ref) {
      super(ref, getGroupTitle(TREEGROUP_REFERENCES));
      refdata = ref;
      instances = null;
      image = getImage("reference.png");
   }
   
   public boolean isValid() {
      if (refdata != null) {
         return true;
      } else {
         return false;
      }
   }
   
   public Object[] getChildren(final String viewid, int viewtype) {
      // Read once so the null check and the returned array use the same list even if the listener
      // replaces it meanwhile.
      ArrayList<CIMInstanceData> current = instances;
      if (current == null) {
         instances = new ArrayList<CIMInstanceData>();
         EnumCIMReferences job = new EnumCIMReferences(refdata.getCIMHost(), refdata.getObjectPath(), null);
         // the listener is registered before scheduling so a fast job cannot finish unnoticed
         job.addJobChangeListener(new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {
               try {
                  if (event.getResult().isOK()) {
                     ArrayList<CIMInstance> refs = job.getWBEMResult();
                     ArrayList<CIMInstanceData> loaded = new ArrayList<CIMInstanceData>();
                     for (CIMInstance ref : refs) {
                        // Each loaded instance is parented to this group's parent, the referenced
                        // instance, rather than to the group, and also receives refdata.
                        CIMInstanceData instdata = new CIMInstanceData(CIMReferenceGroup.this.parent, CIMReferenceGroup.this.refdata, ref);
                        if (instdata.isValid()) {
                           loaded.add(instdata);
                        }
                     }
                     // The whole list is assigned in one step, so readers never see it partly
                     // filled.
                     instances = loaded;
                     BrowserView.refreshView(viewid, false, null); 
                     return;
                  } else {
                     if (job.getException() != null) {
                     
                        UtilDialog.openDialog(job.getException());
                     }
                  }
               } catch (CIMToolsException e) {
                  UtilDialog.openDialog(e);
               } catch (Exception e) {
                  UtilDialog.openDialog(CIMToolsException.createCommonException(e.getMessage(), e));
               }
               // Reached after any failure, clearing the in-progress marker so the next
               // getChildren call schedules a new job.
               instances = null;
            }
         });
         job.schedule();
         return new Object[0];
      } else {
         return current.toArray();
      }
   }
}
