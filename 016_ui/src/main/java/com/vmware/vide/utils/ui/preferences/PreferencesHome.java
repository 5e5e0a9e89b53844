/*
 * A grid-layout preference page bound to the plug-in's preference store. It declares no field
 * editors, so it shows only its description text.
 */
package com.vmware.vide.utils.ui.preferences;

import com.vmware.vide.utils.ui.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencesHome extends FieldEditorPreferencePage implements
                                                             IWorkbenchPreferencePage {

   public PreferencesHome() {
      super(FieldEditorPreferencePage.GRID);
      // Editors added later will read and write through this store.
      setPreferenceStore(Activator.getDefault().getPreferenceStore());
      setDescription("Preferences for plug-ins contributed by VMware");
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
    */
   public void createFieldEditors() {
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
    */
   public void init(IWorkbench workbench) {
   }
}
