/*
 * Collects the location of a single .vib package, typed into an editable combo with history or
 * filled in by a file browser or a workspace file picker. Each way of setting the text calls
 * showErrorMarker on the field and asks the container to refresh its buttons, which re-runs
 * canFlipToNextPage to decide whether Next is enabled. Leaving the page through getNextPage saves
 * the entered location to the field's history, and the wizard reads the final value through
 * getPackageFile.
 */
package com.vmware.vide.rse.ui.wizard;

import com.vmware.vide.rse.VIDERSEPlugin;
import com.vmware.vide.utils.ui.ActionableEditField;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class PackageInstallVIBPage extends WizardPage {

   /**
    * Set in createComboField during createControl, so canFlipToNextPage, getNextPage and
    * getPackageFile assume the control has been built.
    */
   private VibLocationField field;

   protected PackageInstallVIBPage(String pageName) {
      super(pageName);
      setTitle("VIB Location");
      setDescription("Select a VIB package to install");
   }

   @Override
   public void createControl(Composite parent) 
   {
      Composite c = new Composite(parent, SWT.NONE);
      c.setLayout(new GridLayout());
      
      Label label = new Label(c, SWT.NONE);
      label.setText("Specify local file or URL(http, https, ftp) for VIB (*.vib) package to install:");
      
      createComboField(c);
      createButtons(c);
      
      setControl(c);
   }
   
   private void createComboField(Composite parent)
   {
      field = new VibLocationField(parent, "vib_location");
      // Passes no system action, no user actions and an editable combo, with history kept under
      // the "vib_location" key in this plugin's preference store.
      field.init(null, true, null, VIDERSEPlugin.getDefault().getPreferenceStore());
      // Choosing an entry from the history list changes the text without typing, so the buttons
      // are refreshed here to re-check the path.
      field.getCombo().addSelectionListener(new SelectionAdapter() 
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            field.showErrorMarker();
            getContainer().updateButtons();
         }   
      });
  
   }
   /**
    * Lays out Browse and Projects side by side in a two-column, equal-width grid pushed to the
    * right edge.
    */
   private void createButtons(Composite parent) {
      Composite buttonsComp =  new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout(2, true);
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      buttonsComp.setLayout(layout);
      buttonsComp.setLayoutData(new GridData(SWT.END, SWT.NONE, false, false));
      
      // Dialog-unit conversion needs font metrics, which are only set up by this call; the 61-DLU
      // width hint below depends on it.
      initializeDialogUnits(buttonsComp);
      
      Button button = new Button(buttonsComp, SWT.PUSH);
      // The same GridData is given to both buttons, so they share the 61-DLU minimum width.
      GridData gridData = new GridData();
      gridData.widthHint = convertHorizontalDLUsToPixels(61);
      button.setLayoutData(gridData);
      button.setText("B&rowse...");
      
      button.addSelectionListener(new SelectionAdapter()
      { 
         @Override
         public void widgetSelected(SelectionEvent e) 
         {
            FileDialog dialog = new FileDialog(getShell());
            dialog.setText("Select a VIB package");
            // The filter only narrows what the dialog lists; a null or empty return means the
            // dialog was cancelled and the field is left as it is.
            dialog.setFilterExtensions(new String [] { "*.vib" });
            String selectedFilePath  = dialog.open();
            if (selectedFilePath != null && !selectedFilePath.isEmpty())
            {
               field.setText(selectedFilePath);
               field.showErrorMarker();
               getContainer().updateButtons();  
            }
         }
      });
      
      button = new Button(buttonsComp, SWT.PUSH);
      button.setLayoutData(gridData);
      button.setText("&Projects...");
      
      button.addSelectionListener(new SelectionAdapter()
      { 
         @Override
         public void widgetSelected(SelectionEvent e) 
         {
            ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());
            dialog.setTitle("Select a VIB package");
            dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
            // The validator keeps OK disabled until the first selected item is a workspace file,
            // which is why result[0] is cast to IFile below.
            dialog.setValidator(new ISelectionStatusValidator() {
               @Override
               public IStatus validate(Object[] selection) {
                  if (selection != null && selection.length > 0 && selection[0] instanceof IFile)
                     return Status.OK_STATUS;
                  else
                     return new Status(IStatus.ERROR, "com.vmware.vide.rse",
                           "Choose a file to install");
               }
            });
            if (dialog.open() == Window.OK)
            {
               Object[] result = dialog.getResult();        
               IFile file = (IFile) result[0];
               // Stores the file's absolute file-system path rather than its workspace path, so
               // canFlipToNextPage can find it on disk.
               String selectedFilePath  = file.getLocation().toOSString();
               if (selectedFilePath != null && !selectedFilePath.isEmpty())
               {
                  field.setText(selectedFilePath);
                  field.showErrorMarker();
                  getContainer().updateButtons(); 
               }
            }     
         }
      });
   }
   
   @Override
   public boolean canFlipToNextPage()
   {
      // A URL is accepted if its file part ends in "vib", ignoring case; text that does not parse
      // as a URL must be an existing local file whose name ends in "vib".
      String path = field.getText();
      if (!path.isEmpty())
      {      
         try {
            URL u = new URL(path);
            String f = u.getFile();
            return f.toLowerCase().endsWith("vib");
         } catch (MalformedURLException e) {
            // A plain path such as "/tmp/tools.vib" has no protocol, so URL parsing throws and the
            // path is checked on disk instead.
            File f = new File(path);
            if (f.exists() && f.getName().toLowerCase().endsWith("vib")) 
               return true;
         }        
      }
      return false;
   } 
   
   @Override
   public IWizardPage getNextPage()
   {
      // The default next page is the one added after this page, the option page in this wizard.
      IWizardPage page = super.getNextPage();
      if (page instanceof PackageInstallOptionPage)
      {
         ((PackageInstallOptionPage)page).updateOptions();
      }
      //store the VIB file location in the history
      field.updateHistory();
      return page;
   }   
   
   /**
    * Trimmed so stray spaces around a pasted path are not passed on to the install command.
    */
   public String getPackageFile()
   {
      return field.getText().trim();
   }
   
   /**
    * file locations of VIB packages
    */
   private class VibLocationField extends ActionableEditField
   {
      public VibLocationField(Composite parent, String prefStoreKey)
      {
         super(parent, prefStoreKey);
      }
      
      /**
       * After the base setup, strips margins and spacing from the combo's parent grid and makes
       * the combo fill and grab the full width across two columns, so it lines up with the page's
       * other widgets.
       */
      @Override
      public void init(IAction sysAction, boolean comboEditable, IAction[] userActions, IPreferenceStore store)
      {
         super.init(sysAction, comboEditable, userActions, store);
  
         Composite comboParent = getCombo().getParent();
         Layout l = comboParent.getLayout();
         if (l instanceof GridLayout)
         {
            ((GridLayout)l).marginWidth = 0;
            ((GridLayout)l).horizontalSpacing = 0;
            ((GridLayout)l).marginHeight = 0;
            ((GridLayout)l).marginBottom = 0;
            comboParent.setLayout(l);
         }
         comboParent.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
         
         // The layout data is changed only if it is already GridData; any other kind is left
         // alone.
         Object o = getCombo().getLayoutData();
         if (o instanceof GridData)
         {
            ((GridData)o).grabExcessHorizontalSpace = true;
            ((GridData)o).horizontalAlignment = SWT.FILL;
            ((GridData)o).horizontalSpan = 2;
            ((GridData)o).widthHint = SWT.DEFAULT;
            field.getCombo().setLayoutData(o);     
         }     
         
      }
      /**
       * Requires a non-empty trimmed path ending in ".vib", case-sensitive, and refreshes the
       * wizard buttons whenever the text is not empty.
       */
      public boolean isValid() {
         String path = comboBox.getText().trim();
         if (!path.isEmpty()) 
         {
            getContainer().updateButtons();
            return path.endsWith(".vib");
         }              
         return false;
      }   
      @Override
      public void updateHistory() {
        // An empty or blank combo is not written to history.
        String path = comboBox.getText().trim();
        if (!path.isEmpty())
        {
           super.updateHistory();
           //restore the entered text after the history update
           comboBox.setText(path);
        }
      }
   }
}
