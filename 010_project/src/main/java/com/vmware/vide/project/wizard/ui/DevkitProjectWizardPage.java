package com.vmware.vide.project.wizard.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;

/**
 * Wizard page which supports dev kit project.
 *
 */
public abstract class DevkitProjectWizardPage extends WizardPage {
   /**
    * Both constructors pass straight through to WizardPage. Each subclass decides through
    * okToFinish whether the wizard may close.
    */
   protected DevkitProjectWizardPage(String pageName) {
      super(pageName);
   }

   protected DevkitProjectWizardPage(String pageName, String title,
         ImageDescriptor titleImage) {
      super(pageName, title, titleImage);
   }

   /**
    * Return true if it is OK to finish the wizard, otherwise false.
    *
    * @return true if the wizard can be closed, otherwise false
    */
   public abstract boolean okToFinish();
}
