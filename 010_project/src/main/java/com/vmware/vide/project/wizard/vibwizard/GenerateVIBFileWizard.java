/*
 * Wraps a single VIB information page in a wizard that is given the VIB data and target project up
 * front. On finish, it writes the VIB files for the project and then saves the VIB data to it. If
 * either step throws, the message goes to standard output and to an error dialog.
 */
package com.vmware.vide.project.wizard.vibwizard;

import com.vmware.vide.project.config.vib.VIBData;
import com.vmware.vide.project.utils.VIDEProjectException;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class GenerateVIBFileWizard extends Wizard implements INewWizard {
   private static final String WIZARD_TITLE = "VIB File Generation";
   private VIBData curvibdata;
   private IProject curproject;

   public GenerateVIBFileWizard(VIBData vibdata, IProject project) {
      setWindowTitle(WIZARD_TITLE);
      this.curvibdata = vibdata;
      this.curproject = project;
   }

   @Override
   public void addPages() {
      super.addPages();
      addPage(new VIBInfoWizardPage(this.curvibdata, this.curproject));
   }

   @Override
   public boolean performFinish() {
      // When either the data or the project is null, finish closes the wizard without generating
      // or saving anything.
      if (this.curvibdata != null && this.curproject != null) {
         try {
            // Files are created before the data is saved, so a failure during creation also skips
            // the save.
            this.curvibdata.createVIBFiles(this.curproject);
            this.curvibdata.saveVIBData(this.curproject);
         } catch (VIDEProjectException e) {
            System.out.println(e.getMessage());
            MessageDialog.openError(getShell(), WIZARD_TITLE, e.getMessage());
            // Returns false here, so the wizard stays open when generation fails.
            return false;
         }
      }
      return true;
   }

   @Override
   public void init(IWorkbench workbench, IStructuredSelection selection) {
      setWindowTitle(WIZARD_TITLE);
   }
}
