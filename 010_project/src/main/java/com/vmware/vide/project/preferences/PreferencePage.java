/*
 * Workbench preference page with one checkbox that controls whether perspectives switch
 * automatically when a project opens. The setting is kept as the string "YES" or "No" under
 * SWITCH_PERSPECTIVE_MODE in the plugin's preference store. The platform calls init before
 * building the page, createContents loads the stored value into the checkbox, and performOk or
 * performDefaults write it back.
 */
package com.vmware.vide.project.preferences;

import com.vmware.vide.project.ProjectPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencePage extends org.eclipse.jface.preference.PreferencePage
   implements IWorkbenchPreferencePage {

   protected Button mySwitchPerspective;
   
   public PreferencePage(){
       super();
   }
    
   public PreferencePage(String title) {
      super(title);
   }
    
   public PreferencePage(String title, ImageDescriptor image) {
      super(title, image);
   }
   
   
   
   @Override
   public void init(IWorkbench workbench) {
      // Binds the page to the plugin's store, so the inherited page machinery uses the same store
      // the other methods read and write directly.
      IPreferenceStore store = ProjectPlugin.getDefault().getPreferenceStore();
      setPreferenceStore(store);
   }
   
   
   
   @Override
   protected Control createContents(Composite parent) {
      
      IPreferenceStore store = ProjectPlugin.getDefault().getPreferenceStore();
      
      Composite box = new Composite(parent, SWT.NONE);

      
      GridData gd = new GridData (GridData.FILL_HORIZONTAL);
      parent.setLayoutData(gd);
      GridLayout layout = new GridLayout();
      box.setLayout(layout);
      
      
        
      mySwitchPerspective = new Button(box, SWT.CHECK);
      mySwitchPerspective.setText("Automatically switch perspectives when project is opened.");
      // Only the exact string "YES" checks the box; "No", any other spelling or an unset key
      // leaves it unchecked.
      String perspectivemode = store.getString("SWITCH_PERSPECTIVE_MODE");  
      if(perspectivemode.equals("YES")){
          mySwitchPerspective.setSelection(true);
      }
      
      return box;
   }
   
   
   /**
    * Restores defaults by writing straight to the store, not just the widget: the switch mode
    * becomes "No" and KEEP_SWITCH_PERSPECTIVE_MODE becomes "never", and then the box is cleared to
    * match. It needs createContents to have run first, since it touches mySwitchPerspective.
    */
   protected void performDefaults() {
      IPreferenceStore store = ProjectPlugin.getDefault().getPreferenceStore();
      store.setValue( "SWITCH_PERSPECTIVE_MODE", 
                      "No");
      store.setValue( "KEEP_SWITCH_PERSPECTIVE_MODE", 
              "never");
      mySwitchPerspective.setSelection(false);
   }
   
   
   
   
   @Override
   public boolean performOk() {
      IPreferenceStore store = ProjectPlugin.getDefault().getPreferenceStore();
       
      // Maps the checkbox to the two strings createContents understands, so only "YES" reads back
      // as checked.
      String value =  mySwitchPerspective.getSelection()?"YES":"No" ;
      store.setValue("SWITCH_PERSPECTIVE_MODE", value);      
      
      return super.performOk();
   }      
   
}
