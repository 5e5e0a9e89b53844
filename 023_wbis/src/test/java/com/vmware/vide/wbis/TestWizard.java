/*
 * Minimal new wizard with one empty page. The page stores its wizard in a static field when its
 * control is created, which a test polls to learn that the wizard has opened.
 */
package com.vmware.vide.wbis;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/** A one-page new wizard; the last one opened is kept for the test. */
public class TestWizard extends Wizard implements INewWizard {

   /**
    * Written on the UI thread when the page control is made, and reset and read from the test.
    */
   static volatile TestWizard opened;

   @Override
   public void init(IWorkbench workbench, IStructuredSelection selection) {
   }

   @Override
   public void addPages() {
      addPage(new WizardPage("page") {
         @Override
         public void createControl(Composite parent) {
            setControl(new Composite(parent, 0));
            opened = TestWizard.this;
         }
      });
   }

   @Override
   public boolean performFinish() {
      // Finishing always succeeds and does nothing.
      return true;
   }
}
