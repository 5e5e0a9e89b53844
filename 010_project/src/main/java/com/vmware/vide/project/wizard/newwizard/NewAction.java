/*
 * Opens the new-project wizard from a view action. run builds a ProjectNewWizard, initializes it
 * with the workbench and no selection, and shows it in a wizard dialog.
 */
package com.vmware.vide.project.wizard.newwizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class NewAction implements IViewActionDelegate {

   @Override
   public void init(IViewPart view) {
   }

   @Override
   public void run(IAction action) {
      ProjectNewWizard wizard = new ProjectNewWizard();
      IWorkbench workbench = PlatformUI.getWorkbench();
      wizard.init(workbench, null);
      // The shell comes from the active workbench window, so run expects a window to be active
      // when the action fires.
      Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
            .getShell();
      WizardDialog wdlg = new WizardDialog(shell, wizard);
      wdlg.open();
   }

   @Override
   public void selectionChanged(IAction action, ISelection selection) {
   }

}
