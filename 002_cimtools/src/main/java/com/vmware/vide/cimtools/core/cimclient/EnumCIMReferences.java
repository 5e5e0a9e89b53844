/*
 * Runs a WBEM reference enumeration for one object path as a progress-monitored background job and
 * keeps the returned instances for later retrieval. The constructor stores every query argument.
 * run hands them, together with the monitor, to the inherited getReferences. getWBEMResult exposes
 * whatever list the last run produced. Failures are not thrown out of run; the CIMToolsException
 * is stored in the inherited exception field and the job ends with a cancel status.
 */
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
 * Asynchronous WBEM Operation: Enumerate CIM Class associations
 */
public class EnumCIMReferences extends CIMClientAccess {
   private static final String JOB_TITLE = "[WBEM] Enumerate CIM References ";
   private CIMHost cimhost;
   private CIMObjectPath cimobjpath;
   private String resultclass;
   private String role;
   private boolean includeQualifiers;
   private boolean includeClassOrigin;
   private String[] propertyList;
   private ArrayList<CIMInstance> resultinstances;
   
   public EnumCIMReferences(CIMHost cimhost,
                            CIMObjectPath cimobjpath,
                            String resultclass,
                            String role,
                            boolean includeQualifiers,
                            boolean includeClassOrigin,
                            String[] propertyList) {
      
      // The title gets the " for <path>" suffix only when a path is given; a null path yields just
      // the fixed prefix.
      super(JOB_TITLE + (cimobjpath != null ? " for " + cimobjpath.toString() : ""));
      this.cimhost = cimhost;
      this.cimobjpath = cimobjpath;
      this.resultclass = resultclass;
      this.role = role;
      this.includeQualifiers = includeQualifiers;
      this.includeClassOrigin = includeClassOrigin;
      this.propertyList = propertyList;
      // Starts as an empty list, so getWBEMResult returns an empty result rather than null before
      // run has completed successfully.
      resultinstances = new ArrayList<CIMInstance>();
   }

   public EnumCIMReferences(CIMHost cimhost,
                            CIMObjectPath cimobjpath,
                            String resultclass) {

      // Convenience form with no role, qualifiers and class origin excluded, and a null property
      // list.
      this(cimhost,
            cimobjpath,
            resultclass,
            null,
            false,
            false,
            null);
   }

   @Override
   protected IStatus run(IProgressMonitor monitor) {
      try {
         resultinstances = getReferences(cimhost,
                                         cimobjpath,
                                         resultclass,
                                         role,
                                         includeQualifiers,
                                         includeClassOrigin,
                                         propertyList,
                                         monitor);
         return Status.OK_STATUS;
      }
      catch(CIMToolsException e) {
         // On failure resultinstances keeps its earlier value; callers detect the failure from the
         // cancel status and read the stored exception.
         exception = e;
         return Status.CANCEL_STATUS;
      }
   }

   public ArrayList<CIMInstance> getWBEMResult() {
      return resultinstances;
   }
}
