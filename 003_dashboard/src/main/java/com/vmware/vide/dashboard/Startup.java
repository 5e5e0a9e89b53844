/*
 * Runs once at workbench startup and, after a half-second delay, opens the dashboard if the
 * enabled-on-startup preference is set.
 */
package com.vmware.vide.dashboard;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.progress.UIJob;

public class Startup implements IStartup {
   
   public void earlyStartup() { 
      Job job = new UIJob("Opening VMware Workbench IS Portal Page...") {

         @Override
         public IStatus runInUIThread(IProgressMonitor monitor) {
            PortalManager portal = PortalManager.getInstance();
            if (portal.shouldOpen()) {
               portal.open();
            }
            return Status.OK_STATUS;
         }
      };
      // A UIJob runs on the display thread, which open needs in order to reach the active
      // workbench page.
      job.schedule(500);
   }
}
