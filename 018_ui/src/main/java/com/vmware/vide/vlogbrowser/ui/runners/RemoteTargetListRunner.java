/*
 * Runnable with progress that registers a target listener with the target manager and then reads
 * the manager's target list. The array is kept for getAllTargetNames, which callers read after run
 * returns. A failure to register the listener is only printed, and the query still runs. A failure
 * in getTargets closes the monitor and is rethrown wrapped in an InvocationTargetException.
 */
package com.vmware.vide.vlogbrowser.ui.runners;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetListener;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This Runnable's job is to obtain the list of all targets from the target manager
 * and to register a target listener with it.
 */

public class RemoteTargetListRunner implements IRunnableWithProgress {

   private ITargetListener registerThisListener;
   private ITarget[] remoteTargets;
   private ITargetManager myTargetMgr;
   
   public RemoteTargetListRunner(ITargetListener listener) {
      registerThisListener = listener;

      // The manager is looked up once, at construction, and reused by run.
      myTargetMgr = TargetManagerPlugin.getTheTargetManager();
   }

   @Override
   public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      if (monitor == null)
         monitor = new NullProgressMonitor();
      
      monitor.beginTask("Querying Remote System Explorer for a list of all hosts with logs.", 2);
      
      try {
         myTargetMgr.addTargetListener(registerThisListener);
      }
      catch (Exception e) {
          // Reported on stderr only, so run goes on to query the targets.
          System.err.println("Error occurred while placing a target listener on RSE: " + e.getMessage());
          e.printStackTrace();
      }
      try {
         remoteTargets = myTargetMgr.getTargets();
      }
      catch (Exception e) {
         monitor.done();
         // remoteTargets keeps its previous value, which is null on a first run.
         throw new InvocationTargetException(e, "Error occurred while querying RSE for targets: " + e.getMessage());
      }
      monitor.done();
   }
   
   public void checkCancellation(IProgressMonitor monitor) throws InterruptedException {
      // do nothing
   }
   
   /**
    * Returns the array from the last successful run, or null if none has completed yet.
    */
   public ITarget[] getAllTargetNames() {
      return remoteTargets;
   }
}
