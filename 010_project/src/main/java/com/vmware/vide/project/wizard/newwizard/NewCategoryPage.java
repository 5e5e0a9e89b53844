/*
 * First wizard page, where the user picks a project type from the wizard types configured under
 * "new_project". A pick that yields valid ProjectData is kept and enables Next; any other pick
 * disables Next. The wizard reads the kept data through getSelectedProjectData when it moves on to
 * the project information page.
 */
package com.vmware.vide.project.wizard.newwizard;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.wizard.project.ProjectData;
import com.vmware.vide.project.wizard.ui.SelCategoryPage;

import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class NewCategoryPage extends SelCategoryPage {
   private static final String WIZARDPAGE_NAME = "Create VMware Development Kit Projects:";
   private static final String WIZARDPAGE_TITLE = "Create a VMware Development Kit project";
   private static final String WIZARDPAGE_DESC = "Select your project type:";
   private static final String CONTEXT_HELP_CONTENTS_ID = "context-newwizard-select-project-type";

   private ProjectData projectdata;

   protected NewCategoryPage(String pageName, String title, String description) {
      super(pageName, title, description);
   }

   protected NewCategoryPage() {
      this(WIZARDPAGE_NAME, WIZARDPAGE_TITLE, WIZARDPAGE_DESC);
   }

   @Override
   public Object[] getCategoryElements() {
      return ProjectPlugin.getConfig().getWizardTypes(
            "new_project");
   }

   @Override
   public void selectionChanged_CategoryList(SelectionChangedEvent event) {
      updateDescription(event, WIZARDPAGE_DESC);
      ProjectData pdata = getProjectDataFromSelection(event);
      // An invalid pick or an empty selection leaves the previously kept data in place; only the
      // Next button state changes.
      if (pdata != null && pdata.isValid()) {
         projectdata = pdata;
         nextButtonAvailable(true);
      } else {
         nextButtonAvailable(false);
      }
   }

   /**
    * Returns null until a valid type has been selected.
    */
   public ProjectData getSelectedProjectData() {
      return projectdata;
   }

   @Override
   public void createControl(Composite parent) {
      super.createControl(parent);
      // This runs after super.createControl so that getControl returns the page's control when the
      // help id is attached. The id is the plug-in help prefix plus this page's context id.
      PlatformUI.getWorkbench()
            .getHelpSystem()
            .setHelp(
                  getControl(),
                  "com.vmware.vide.project.help."
                        + CONTEXT_HELP_CONTENTS_ID);
   }
}
