/*
 * Wizard page that shows the project's ordered user inputs as generated widgets and tracks whether
 * they hold errors. The wizard feeds it ProjectData through updateProjectProperty before showing
 * it: new data rebuilds the inputs, while the same data only refreshes their default values. Input
 * errors clear page completion and block Next, and warnings also block Finish. On first show, the
 * shell grows by the input group's reported height gap, capped just below the screen height.
 */
package com.vmware.vide.project.wizard.newwizard;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.wizard.project.ProjectData;
import com.vmware.vide.project.wizard.ui.DevkitProjectWizardPage;
import com.vmware.vide.project.wizard.ui.UserInputGroupComposite;
import com.vmware.vide.project.wizard.ui.UserInputWidget;

import java.util.HashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

public class ProjectPropertyPage extends DevkitProjectWizardPage {
   private static final String MSG_PAGENAME = "Project Information";
   private static final String DESC_INIT =
         "Specify detailed project information";
   private static final ImageDescriptor IMG_VMWARE =
         ProjectPlugin.imageDescriptorFromPlugin("com.vmware.vide.project",
               "resources/images/vmware.png");
   private static final String CONTEXT_HELP_CONTENTS_ID =
         "context-newwizard-project-property";

   private ProjectData projectdata;
   /**
    * Created in createControl; updateProjectProperty, canFlipToNextPage and okToFinish all need it
    * to exist first.
    */
   UserInputGroupComposite inputgroupcomposite;

   /**
    * True until the page is first shown, so the shell resize runs at most once.
    */
   boolean yetShown = true;

   protected ProjectPropertyPage(String pageName, String title,
         ImageDescriptor titleImage) {
      super(pageName, title, titleImage);
      setDescription(DESC_INIT);
   }

   protected ProjectPropertyPage() {
      this(MSG_PAGENAME, MSG_PAGENAME, IMG_VMWARE);
   }

   @Override
   public void createControl(Composite parent) {
      Composite maincomposite;
      maincomposite = new Composite(parent, SWT.None);
      setControl(maincomposite);
      maincomposite.setLayout(new GridLayout());
      maincomposite.setLayoutData(new GridData(GridData.FILL_BOTH));

      inputgroupcomposite = new UserInputGroupComposite(maincomposite);
      inputgroupcomposite.addListener(SWT.Modify, new Listener() {
         @Override
         public void handleEvent(Event event) {
            // Only events from user input widgets change page completion; other modify events are
            // ignored.
            if (event instanceof UserInputWidget.UserInputWidgetEvent) {
               if (inputgroupcomposite.hasInputGroupError()) {
                  setPageComplete(false);
               } else {
                  setPageComplete(true);
               }
            }
         }
      });

      PlatformUI
            .getWorkbench()
            .getHelpSystem()
            .setHelp(
                  getControl(),
                  "com.vmware.vide.project.help."
                        + CONTEXT_HELP_CONTENTS_ID);

      maincomposite.addListener(SWT.Show, new Listener() {

         @Override
         public void handleEvent(Event event) {
            if (yetShown == true) {
               yetShown = false;
               // Example: a shell 500 high, a gap of 120 and a screen 600 high give 620, which
               // exceeds 600, so the height becomes 580.
               int gap = inputgroupcomposite.getHeightGap();
               if (gap > 0) {
                  Point point = getShell().getSize();
                  point.y += gap;
                  Rectangle rec = Display.getCurrent().getBounds();
                  if (point.y > rec.height) {
                     point.y = rec.height - 20;
                  }
                  getShell().setSize(point);
               }
            }
         }

      });
   }

   public void updateProjectProperty(ProjectData data) {
      if (data != null) {
         // equals decides between a full rebuild and a refresh of default values; a null argument
         // leaves the page unchanged.
         if (!data.equals(projectdata)) {
            projectdata = data;
            inputgroupcomposite.createUserInputs(data.getOrderedUserInputs(),
                  data.getPropertyValues(null),
                  data.getProperty("sortrule", false),
                  "com.vmware.vide.project.ProjectData", new HashMap());
         } else {
            inputgroupcomposite.updateDefaultValueOfUserInputs(data
                  .getPropertyValues(null));
         }
      }
   }

   public ProjectData getProjectData() {
      return projectdata;
   }

   @Override
   public boolean canFlipToNextPage() {
      // Next also requires the data to report isWizardCreatedVIBfiles, so projectdata must have
      // been set through updateProjectProperty before this is called.
      if (super.canFlipToNextPage()
            && !inputgroupcomposite.hasInputGroupError()
            && projectdata.isWizardCreatedVIBfiles()) {
         return true;
      }
      return false;
   }

   @Override
   public boolean okToFinish() {
      // Warnings, which do not block Next, do block Finish here, together with errors and an
      // incomplete page.
      if (super.isPageComplete() && !inputgroupcomposite.hasInputGroupError()
            && !inputgroupcomposite.hasInputGroupWarning())
         return true;
      else
         return false;
   }
}
