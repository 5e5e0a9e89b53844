/*
 * Builds the wizard page that shows VIB settings as a group of user input widgets, filled from the
 * VIB data, its values for the project and the project's persistent properties. Modify events from
 * those widgets switch page completion on and off according to the group's error state.
 * updateVIBData later either refreshes the widgets' defaults or rebuilds them for new data. The
 * input group exists only after createControl runs, so updateVIBData, canFlipToNextPage and
 * okToFinish depend on that call having happened first.
 */
package com.vmware.vide.project.wizard.vibwizard;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.vib.VIBData;
import com.vmware.vide.project.wizard.ui.DevkitProjectWizardPage;
import com.vmware.vide.project.wizard.ui.UserInputGroupComposite;
import com.vmware.vide.project.wizard.ui.UserInputWidget;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

public class VIBInfoWizardPage extends DevkitProjectWizardPage {
   private static final String MSG_PAGENAME = "VIB Information";
   private static final ImageDescriptor IMG_VMWARE = ProjectPlugin.imageDescriptorFromPlugin("com.vmware.vide.project", "resources/images/vmware.png");
   private static final String CONTEXT_HELP_CONTENTS_ID = "context-newwizard-vib-info";
   private VIBData curvibdata;
   private IProject curproject;
   UserInputGroupComposite inputgroupcomposite;

   protected VIBInfoWizardPage(String pageName, String title, ImageDescriptor titleImage, VIBData data, IProject project) {
      super(pageName, title, titleImage);
      this.curvibdata = data;
      this.curproject = project;
   }

   protected VIBInfoWizardPage(VIBData data, IProject project) {
      this("VIB Information", "VIB Information", IMG_VMWARE, data, project);
   }

   /**
    * Leaves both data and project null, so createControl builds no input widgets until
    * updateVIBData supplies data.
    */
   public VIBInfoWizardPage() {
      this("VIB Information", "VIB Information", IMG_VMWARE, (VIBData)null, (IProject)null);
   }

   @Override
   public void createControl(Composite parent) {
      Composite maincomposite = new Composite(parent, SWT.NONE);
      this.setControl(maincomposite);
      maincomposite.setLayout(new GridLayout());
      maincomposite.setLayoutData(new GridData(GridData.FILL_BOTH));
      this.inputgroupcomposite = new UserInputGroupComposite(maincomposite);
      // Ignores plain SWT modify events and reacts only to the widget group's own events,
      // recomputing completeness on each one.
      this.inputgroupcomposite.addListener(SWT.Modify, new Listener() {
         @Override
         public void handleEvent(Event event) {
            if (!(event instanceof UserInputWidget.UserInputWidgetEvent)) {
               return;
            }
            if (VIBInfoWizardPage.this.inputgroupcomposite.hasInputGroupError()) {
               VIBInfoWizardPage.this.setPageComplete(false);
            } else {
               VIBInfoWizardPage.this.setPageComplete(true);
            }
         }
      });
      // Falls back to an empty map when there is no project or reading its persistent properties
      // fails.
      Map<QualifiedName, String> persistentProp = new HashMap<QualifiedName, String>();
      if (this.curproject != null) {
         try {
            persistentProp = this.curproject.getPersistentProperties();
         } catch (CoreException e) {
            // keep the empty property map
         }
      }
      // Inputs are built only for non-null data that reports itself valid; otherwise the page
      // shows an empty group.
      if (this.curvibdata != null && this.curvibdata.isValid()) {
         this.inputgroupcomposite.createUserInputs(this.curvibdata, this.curvibdata.getPropertyValuesForProject(this.curproject), "com.vmware.vide.project.VIBDATA", persistentProp);
      }
      // The full help context id is "com.vmware.vide.project.help.context-newwizard-vib-info".
      PlatformUI.getWorkbench().getHelpSystem()
            .setHelp(this.getControl(), "com.vmware.vide.project.help." + CONTEXT_HELP_CONTENTS_ID);
   }

   /**
    * Null data is ignored. Data equal to the current data only updates the existing widgets'
    * default values. Other data replaces the current data and rebuilds the inputs with fresh
    * persistent properties.
    */
   public void updateVIBData(VIBData data, Map<String, String> properties) {
      if (data != null) {
         if (this.curvibdata != null && this.curvibdata.equals(data)) {
            this.inputgroupcomposite.updateDefaultValueOfUserInputs(properties);
         } else {
            Map<QualifiedName, String> persistentProp = new HashMap<QualifiedName, String>();
            if (this.curproject != null) {
               try {
                  persistentProp = this.curproject.getPersistentProperties();
               } catch (CoreException e) {
                  // keep the empty property map
               }
            }
            this.curvibdata = data;
            this.inputgroupcomposite.createUserInputs(this.curvibdata, properties, "com.vmware.vide.project.VIBDATA", persistentProp);
         }
      }
   }

   @Override
   public boolean canFlipToNextPage() {
      // Allows moving on only when the base page allows it and the input group reports no error.
      return !super.canFlipToNextPage() || this.inputgroupcomposite.hasInputGroupError() ? false : true;
   }

   @Override
   public boolean okToFinish() {
      // Stricter than moving on: an incomplete page, an input error or even an input warning each
      // block finishing.
      return !super.isPageComplete() || this.inputgroupcomposite.hasInputGroupError() || this.inputgroupcomposite.hasInputGroupWarning() ? false : true;
   }
}
