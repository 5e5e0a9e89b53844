/*
 * Runs a single-page wizard that collects a CIM host through AddHostPage and, on Finish, hands it
 * to CIMBrowserEngine for the CIM Browser view identified by viewid.
 */
package com.vmware.vide.cimtools.ui.cimbrowser;

import com.vmware.vide.cimtools.core.cimbrowser.CIMBrowserEngine;
import com.vmware.vide.cimtools.utils.CIMToolsException;
import com.vmware.vide.cimtools.utils.UtilDialog;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class AddHostWizard extends Wizard implements INewWizard {
   
   private static final String WIZARD_TITLE = "Add a CIM Host";

   // Context Help ID
   private static final String CONTEXT_HELP_CONTENTS_ID = "context-addhost-wizard";
      
   // Pages
   private AddHostPage addhostpage;
         
   // ID of the related CIM Browser View
   private String viewid;
   
   /**
    * The page is built here so it exists before addPages registers it.
    */
   public AddHostWizard(String viewid) {
      setWindowTitle(WIZARD_TITLE);
      
      // Create pages
      addhostpage = new AddHostPage();
      
      this.viewid = viewid;
   }
   
   //
   // Overrides
   //
   
   @Override
   public void addPages() {
      super.addPages();
           
      addPage(addhostpage);
      
      // Context help
      if (getShell() != null) {
         PlatformUI.getWorkbench().getHelpSystem().setHelp(
               getShell(), "com.vmware.vide.cimtools.help." + CONTEXT_HELP_CONTENTS_ID);
      }
   }
   
   /**
    * Close the dialog
    */
   public boolean performFinish() {
      // Add Host
      try {
         // getSelectedCIMHost may return null when validation fails. A CIMToolsException is shown
         // in a dialog, and true is still returned, so the wizard closes whether or not the add
         // succeeded.
         CIMBrowserEngine.addCIMClassesInView(viewid,
               addhostpage.getSelectedCIMHost(), false, null);
      } catch (CIMToolsException e) {
         UtilDialog.openDialog(e);
      }
      
      return true;
   }

   /**
    * Initialize
    */
   public void init(IWorkbench workbench, IStructuredSelection selection) {
      // Only resets the title; the workbench and selection arguments are not used.
      setWindowTitle(WIZARD_TITLE);
   }
}
