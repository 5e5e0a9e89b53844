/*
 * Fetches one CIM class definition from a host as a background job and wraps it in a CIMClassData
 * node whose parent is that host. run passes the stored flags to the inherited getCIMClass.
 * getWBEMResult returns the wrapped class, or null.
 */
package com.vmware.vide.cimtools.core.cimclient;

import com.vmware.vide.cimtools.core.cimcore.CIMClassData;
import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.cimtools.utils.CIMToolsException;

import javax.cim.CIMClass;
import javax.cim.CIMObjectPath;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Asynchronous WBEM operation: Get CIM class
 */
public class GetCIMClass  extends CIMClientAccess {
   private static final String JOB_TITLE = "[WBEM] Get CIM Class ";
   private CIMHost cimhost;
   private CIMObjectPath cimobjpath;
   private boolean deep;
   private boolean includeQualifiers;
   private boolean includeClassOrigin;
   private CIMClassData resultclass;

   public GetCIMClass(CIMHost cimhost,
                      CIMObjectPath cimobjpath,
                      boolean deep,
                      boolean includeQualifiers,
                      boolean includeClassOrigin) {

      // When the path is null the title falls back to the host text, so a null path needs a
      // non-null host.
      super(JOB_TITLE + " for " + (cimobjpath != null ? cimobjpath.toString()
                                                      : cimhost.getText()));
      this.deep = deep;
      this.includeQualifiers = includeQualifiers;
      this.includeClassOrigin = includeClassOrigin;
      this.cimhost = cimhost;
      this.cimobjpath = cimobjpath;
   }

   public CIMHost getCIMHost() {
      return cimhost;
   }

   public CIMClassData getWBEMResult() {
      return resultclass;
   }

   @Override
   protected IStatus run(IProgressMonitor monitor) {
      try {
         monitor.beginTask("WBEM operation", 0);
         // Cleared first so that a rerun which fetches nothing or throws leaves no stale class
         // from an earlier run.
         resultclass = null;
         CIMClass cimclass = getCIMClass(cimhost,
                                         cimobjpath,
                                         deep,
                                         includeQualifiers,
                                         includeClassOrigin,
                                         monitor);
         // A null class still ends with OK status, so callers must check getWBEMResult for null.
         if(cimclass != null) {
            resultclass = new CIMClassData(cimhost, cimclass);
         }
         monitor.done();
         return Status.OK_STATUS;
      }
      catch(CIMToolsException e) {
         // Errors are stored in the inherited exception field and reported as a cancel status
         // instead of being thrown.
         exception = e;
         return Status.CANCEL_STATUS;
      }
   }
}
