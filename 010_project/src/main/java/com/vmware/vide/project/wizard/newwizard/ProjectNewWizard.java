/*
 * Four-page wizard that creates a development-kit project from the project type, project
 * information, project property and VIB information pages, in that order. getNextPage carries the
 * ProjectData chosen or built on one page into the next, and skips the property page when the data
 * has no ordered user inputs. performFinish hands creation to the information page and, on
 * success, may open the perspective tied to the project's identity, asking first unless a stored
 * preference already decides. canFinish adds each DevkitProjectWizardPage's okToFinish check to
 * the default completeness test.
 */
package com.vmware.vide.project.wizard.newwizard;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.wizard.project.ProjectData;
import com.vmware.vide.project.manager.IProjectIdentity;
import com.vmware.vide.project.wizard.ui.DevkitProjectWizardPage;
import com.vmware.vide.project.wizard.vibwizard.VIBInfoWizardPage;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public class ProjectNewWizard extends Wizard implements INewWizard {

   private static final String WIZARD_TITLE = "New VMware Development Kit Project";

   private static final String CONTEXT_HELP_CONTENTS_ID = "context-newwizard-project";

   /**
    * The page fields are assigned in addPages, so they stay null until the framework calls it.
    */
   private NewCategoryPage selpage;
   private ProjectInfoPage projinfopage;
   private ProjectPropertyPage projpropertypage;
   private VIBInfoWizardPage vibinfopage;

   public ProjectNewWizard() {
      super();
      setWindowTitle(WIZARD_TITLE);
      new ArrayList<>();
   }

   @Override
   public void addPages() {
      super.addPages();

      selpage = new NewCategoryPage();
      projinfopage = new ProjectInfoPage();
      projpropertypage = new ProjectPropertyPage();
      vibinfopage = new VIBInfoWizardPage();

      addPage(selpage);
      addPage(projinfopage);
      addPage(projpropertypage);
      addPage(vibinfopage);
      // Help is attached only when the wizard already has a shell.
      if (getShell() != null) {
         PlatformUI
               .getWorkbench()
               .getHelpSystem()
               .setHelp(
                     getShell(),
                     "com.vmware.vide.project.help."
                           + CONTEXT_HELP_CONTENTS_ID);
      }
   }

   @Override
   public boolean performFinish() {
      boolean result = false;
      // Creation is delegated to the information page. A false result keeps the wizard open and
      // skips the perspective switch.
      result = projinfopage.createProject();
      if (result) {
         // This relies on the information page holding the project data that was passed to it on
         // leaving the type page.
         IProjectIdentity identity =
               projinfopage.getProjectData().getDevkitInfo()
                     .getProjectIdentity();
         switchPerspective(identity.getName(),
               identity.getProjectPerspectiveID());
      }
      return result;
   }

   @Override
   public void init(IWorkbench workbench, IStructuredSelection selection) {
      setWindowTitle(WIZARD_TITLE);
   }

   @Override
   public IWizardPage getNextPage(IWizardPage currentpage) {
      // The default order is type, information, property, VIB, and this override pushes data
      // forward as the user moves on. Example: when leaving the information page with zero ordered
      // user inputs, the VIB page is filled from the information page's data and returned instead
      // of the property page.
      IWizardPage nextpage = super.getNextPage(currentpage);
      if (nextpage instanceof ProjectInfoPage
            && currentpage instanceof NewCategoryPage) {
         projinfopage.setProjectData(selpage.getSelectedProjectData());
      } else if (nextpage instanceof ProjectPropertyPage
            && currentpage instanceof ProjectInfoPage) {
         ProjectData projdata = projinfopage.getProjectData();
         if (projdata.getOrderedUserInputs().size() > 0) {
            // When inputs are present, the property page rebuilds or refreshes its widgets from
            // this data before it is shown.
            projpropertypage.updateProjectProperty(projdata);
         } else {
            vibinfopage.updateVIBData(projdata.getVIBData(),
                  projdata.getPropertyValues(null));
            nextpage = vibinfopage;
         }
      } else if (nextpage instanceof VIBInfoWizardPage) {
         // The data comes from whichever page the user is leaving, either the information page or
         // the property page.
         ProjectData projdata =
               (currentpage instanceof ProjectInfoPage) ? projinfopage
                     .getProjectData() : projpropertypage.getProjectData();

         vibinfopage.updateVIBData(projdata.getVIBData(),
               projdata.getPropertyValues(null));
      }
      return nextpage;
   }

   @Override
   public IWizardPage getPreviousPage(IWizardPage page) {
      return super.getPreviousPage(page);
   }

   @Override
   public boolean canFinish() {
      // The default check requires every page to be complete; the loop then adds the stricter
      // okToFinish test for devkit pages.
      if (!super.canFinish()) {
         return false;
      }
      IWizardPage pages[] = getPages();
      for (IWizardPage page : pages) {
         if (!(page instanceof DevkitProjectWizardPage)) {
            // only want to check pages that derives from
            // DevkitProjectWizardPage
            continue;
         }
         if (!((DevkitProjectWizardPage) page).okToFinish()) {
            return false;
         }
      }
      return true;
   }

   private void switchPerspective(String name, String perspectiveid) {
      // Nothing happens when the name or id is missing, or when that perspective is already the
      // active one.
      if (name == null || name.isEmpty() || perspectiveid == null
            || perspectiveid.isEmpty() || isPerspectiveOpened(perspectiveid)) {
         return;
      }

      IPreferenceStore store = ProjectPlugin.getDefault().getPreferenceStore();
      String keepperspective =
            store.getString("KEEP_SWITCH_PERSPECTIVE_MODE");
      String perspectivemode =
            store.getString("SWITCH_PERSPECTIVE_MODE");
      // A remembered No (NEVER, or ALWAYS together with "No") means nothing is asked or opened.
      if ((keepperspective.equals(MessageDialogWithToggle.ALWAYS)
            && perspectivemode.equals("No"))
            || keepperspective.equals(MessageDialogWithToggle.NEVER)) {
         return;
      }

      // Only a remembered ALWAYS with a stored answer other than "No" skips the question. Example:
      // an empty keep mode shows the dialog; answering Yes stores "YES" and the perspective opens.
      if (keepperspective.isEmpty()
            || !keepperspective
                  .equals(MessageDialogWithToggle.ALWAYS)) {
         String question =
               "This kind of project is associated with the " + name
                     + " perspective.  Do you want to open this perspective now?";
         MessageDialogWithToggle dialog =
               MessageDialogWithToggle
                     .openYesNoQuestion(
                           getShell(),
                           "Open Associated Perspective",
                           question,
                           null,
                           false,
                           // toggle state
                           store,
                           "KEEP_SWITCH_PERSPECTIVE_MODE");

         // With its toggle checked, the dialog records the choice itself under the key passed
         // above; this line records which button was pressed.
         int returnvalue = dialog.getReturnCode();
         store
               .setValue("SWITCH_PERSPECTIVE_MODE",
                     (returnvalue == IDialogConstants.YES_ID) ? "YES"
                           : "No");
         // Only NO_ID returns here; any other return code falls through to opening the
         // perspective.
         if (returnvalue == IDialogConstants.NO_ID) {
            return;
         }
      }
      IWorkbench workbench = PlatformUI.getWorkbench();
      try {
         workbench
               .showPerspective(perspectiveid, workbench
                     .getActiveWorkbenchWindow());
      } catch (WorkbenchException e) {
         // A failure to open the perspective is only printed, because the project has already been
         // created by this point.
         e.printStackTrace();
      }
   }

   private boolean isPerspectiveOpened(String perspectiveid) {
      // This reads the perspective of the active page in the active window, so both must exist
      // when it is called.
      IWorkbench workbench = PlatformUI.getWorkbench();
      IPerspectiveDescriptor perdesc =
            workbench.getActiveWorkbenchWindow().getActivePage()
                  .getPerspective();
      return (perdesc != null && perdesc.getId().equals(perspectiveid));
   }

}
