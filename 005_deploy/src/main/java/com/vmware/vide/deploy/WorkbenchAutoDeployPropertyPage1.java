package com.vmware.vide.deploy;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page with one "After build" tab for editing the builder's auto deploy operations of the
 * owning project.
 */
public class WorkbenchAutoDeployPropertyPage1 extends PropertyPage
      implements IWorkbenchPropertyPage {
   
   private TabFolder tabFolder;
   private TabItem builderTab;

   private AutoDeployPropertyTabPage builderTabPage;

   private AutoDeployOperationsDatabase builderAutoDeployOperations;
   
   /**
    * Constructor
    */
   public WorkbenchAutoDeployPropertyPage1() {
      super();
   }
   
   /**
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
    */
   protected Control createContents(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      composite.setLayout(layout);
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));
      
      tabFolder = new TabFolder(composite, SWT.NONE);
      tabFolder.setLayout(layout);
      tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
      
      // Build tab
      builderTab = new TabItem(tabFolder, SWT.NONE);
      builderTab.setText("After build");
      
      builderTabPage = new AutoDeployPropertyTabPage(tabFolder);
      builderTab.setControl(builderTabPage.getTabControl());
      
      // Now populate the tabs
      tabFolder.setSelection(0);
      
      // the lists need the page controls to be in place already.
      initializeOperationsLists();
      
      return composite;
   }
   
   private void initializeOperationsLists() {
      IProject project = getProject();

      this.builderAutoDeployOperations = 
         AutoDeployOperationsDatabase.createBuilderDatabase(project);
      this.builderTabPage.initializeOperations(builderAutoDeployOperations);
   }

   /**
    * This is the only place the edited operations are written back to the builder database, so
    * leaving without OK discards the tab's edits.
    */
   public boolean performOk() {
      
      // Saves the current operations (also persist data)
      
      // Retrieve the current operations, from the Builder
      AutoDeployOperation [] operations = this.builderTabPage.getAutoDeployOperations();
      
      // Now, we have to exchange them in the builderAutoDeployOperations
      this.builderAutoDeployOperations.setAutoDeployOperations(operations);
      
      return true;
   }
   
   public void dispose() {
      // Lets the tab page release its resources before the superclass disposes the page.
      builderTabPage.cleanup();
      super.dispose();
   }
   
   /**
    * Walks up the parents until a project is reached, so the element must adapt to a resource that
    * lies inside a project (a Java project of the Package Explorer adapts to its project). Example:
    * a file under src climbs to folder src, then to its project.
    */
   private IProject getProject() {
      Object element = Adapters.adapt(getElement(), IResource.class);
      while (!(element instanceof IProject))
         element = ((IResource) element).getParent();
      return (IProject) element;
   }

}
