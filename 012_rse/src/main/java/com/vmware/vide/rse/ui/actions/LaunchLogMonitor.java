/*
 * Context-menu action that opens the syslog monitor view for a selected host and starts monitoring
 * it. selectionChanged keeps the first IHost in the selection. run accepts only three system type
 * ids, records a usage event, opens one view instance per host alias and then starts that view on
 * the host.
 */
package com.vmware.vide.rse.ui.actions;

import com.vmware.vide.rse.ui.views.SyslogMonitorView;
import com.vmware.vide.utils.net.HttpLogger;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class LaunchLogMonitor implements IObjectActionDelegate {
   private IWorkbenchPart part;
   private IHost host = null;

   public void setActivePart(IAction action, IWorkbenchPart goPart) {
      part = goPart;
   }

   public void run(IAction action) {
      String systemId = host.getSystemType().getId();

      // Any other system type id gets an error dialog, and nothing is logged or opened.
      if (!systemId.equals("vide.rse.systemtype.esx") && !systemId.equals("vide.rse.systemtype.vc")
            && !systemId.equals("vide.rse.systemtype.vcva")) {
         MessageDialog.openError(part.getSite().getShell(), host.getHostName(),
                                 "This function works only with ESX or Virtual Center");
         return;
      }

      HttpLogger.logActivity("rse", "SyslogMonitor");

      IWorkbench workbench = PlatformUI.getWorkbench();
      IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
      IViewPart view = null;
      try {
         // The alias is the secondary id, so each host alias gets its own view instance, and
         // running the action again for the same alias brings that view back.
         view = page.showView("vide.rse.view.log", host.getAliasName(), IWorkbenchPage.VIEW_ACTIVATE);
         page.bringToTop(view);
      } catch (PartInitException e) {
         // If the view cannot be created, view stays null and the instanceof check below skips
         // start.
         e.printStackTrace();
      }

      if (view instanceof SyslogMonitorView) {
         ((SyslogMonitorView) view).start(host);
      }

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
}
