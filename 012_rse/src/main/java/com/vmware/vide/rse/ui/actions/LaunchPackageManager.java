/*
 * Context-menu action that opens the package manager dialog for a selected host. run goes through
 * two gates: the host must have a resources subsystem, and it must pass the 5.0-or-higher version
 * check. A failure while checking the version is shown as an error instead of opening the dialog.
 * selectionChanged keeps the first IHost in the selection.
 */
package com.vmware.vide.rse.ui.actions;

import com.vmware.vide.rse.ui.dialogs.PackageManagerDialog;
import com.vmware.vide.rse.util.RSEHelper;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class LaunchPackageManager implements IObjectActionDelegate {
   private IWorkbenchPart part;
   private IHost host = null;

   public void run(IAction action) {
      // Hosts without a resources subsystem are refused before any version query is made.
      if (RSEHelper.getResourcesSubSystem(host) == null) {
         MessageDialog.openError(part.getSite().getShell(), host.getAliasName(),
                                 "This function works only with ESX/ESXi systems");
         return;
      }
      try {
         // The version check can throw; its localized message is shown below and the dialog is not
         // opened.
         if (!RSEHelper.isESX50OrHigher(host)) {
            MessageDialog.openError(part.getSite().getShell(), host.getAliasName(),
                                    "This function works only with ESXi 5.0 or higher");
            return;
         }
      } catch (Exception e1) {
         // report the failure to determine the host version
         MessageDialog.openError(part.getSite().getShell(), host.getAliasName(), e1.getLocalizedMessage());
         return;
      }
      PackageManagerDialog dialog = new PackageManagerDialog(part.getSite().getShell(), host);
      dialog.open();
   }

   public void selectionChanged(IAction action, ISelection selection) {
      Iterator<?> theSet = ((IStructuredSelection) selection).iterator();

      while (theSet.hasNext()) {
         Object obj = theSet.next();
         if (obj instanceof IHost) {
            host = (IHost) obj;
            // The break makes the first IHost in a multi-selection the one used.
            break;
         }
      }
   }

   /**
    * The part's shell parents every dialog that run opens, so setActivePart must have run before
    * run.
    */
   public void setActivePart(IAction action, IWorkbenchPart targetPart) {
      part = targetPart;
   }

}
