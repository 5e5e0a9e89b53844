/*
 * Wizard type fixed to the new-project id, otherwise built like any wizard type.
 */
package com.vmware.vide.project.config.wizard;

import com.vmware.vide.project.config.devkit.DevkitInfo;

public class NewProjectWizard extends AbstractWizardType {
   public NewProjectWizard(DevkitInfo info, Object configinfo) {
      super(WIZARDTYPE_NEW_PROJECT, info, configinfo);
   }
}
