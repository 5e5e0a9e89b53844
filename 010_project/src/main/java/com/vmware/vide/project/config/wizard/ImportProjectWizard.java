/*
 * Wizard type fixed to the import-project id, built from a devkit and config node.
 */
package com.vmware.vide.project.config.wizard;

import com.vmware.vide.project.config.devkit.DevkitInfo;

public class ImportProjectWizard extends AbstractWizardType {
   public ImportProjectWizard(DevkitInfo devkitinfo, Object configinfo) {
      super(WIZARDTYPE_IMPORT_PROJECT, devkitinfo, configinfo);
   }
}
