/*
 * Context-menu action that opens the SSH configuration dialog for a selected host, but only when
 * that host has a resources subsystem. selectionChanged records the host, setActivePart records
 * the part whose shell parents the dialog, and run uses both.
 */
package com.vmware.vide.rse.ui.actions;

import com.vmware.vide.rse.ui.dialogs.SshConfiguration;
import com.vmware.vide.rse.util.RSEHelper;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class CheckSshService implements IObjectActionDelegate {
   private IWorkbenchPart part;
   private IHost host = null;

   public void setActivePart(IAction action, IWorkbenchPart gopart) {
      part = gopart;
   }

   public void run(IAction action) {
      if (RSEHelper.getResourcesSubSystem(host) == null) {
         // The error dialog gets a null parent shell rather than the part's shell.
         MessageDialog.openError(null, host.getHostName(), "This function works only with ESX/ESXi systems");
         return;
      }
      SshConfiguration dialog = new SshConfiguration(part.getSite().getShell(), host);
      dialog.open();
   }

   @Override
   public void selectionChanged(IAction action, ISelection selection) {
      Iterator<?> theSet = ((IStructuredSelection) selection).iterator();

      // There is no break, so with several hosts selected the last IHost wins, and a selection
      // with no host keeps the host from the previous selection.
      while (theSet.hasNext()) {
         Object obj = theSet.next();
         if (obj instanceof IHost) {
            host = (IHost) obj;
         }
      }
   }

}
