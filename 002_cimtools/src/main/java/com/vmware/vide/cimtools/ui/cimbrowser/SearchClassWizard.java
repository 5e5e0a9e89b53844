package com.vmware.vide.cimtools.ui.cimbrowser;

import com.vmware.vide.cimtools.core.cimcore.CIMClassData;
import com.vmware.vide.cimtools.core.cimcore.CIMHost;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class SearchClassWizard extends Wizard implements INewWizard {
   
   private static final String WIZARD_TITLE =
         "Search a CIM Class";

   private static final String CONTEXT_HELP_CONTENTS_ID =
         "context-searchclass-wizard";
   
   private SearchCIMClassPage searchpage;
   private CIMClassData selectedclass;
   
   /**
    * Constructor.
    */
   public SearchClassWizard(CIMHost _cimhost, String _inittext) {
      super();
      setWindowTitle(WIZARD_TITLE);
      searchpage = new SearchCIMClassPage(_cimhost, _inittext);
   }
   
   @Override
   public void addPages() {
      super.addPages();
      addPage(searchpage);
      // Context help is attached only once a shell exists.
      if (getShell() != null) {
         PlatformUI.getWorkbench().getHelpSystem().
            setHelp(getShell(),"com.vmware.vide.cimtools.help." + CONTEXT_HELP_CONTENTS_ID);                    
      }
   }

   /**
    * This method is called when 'Finish' button is pressed in the wizard.
    * Stores the selected CIM class.
    */
   @Override
   public boolean performFinish() {
      // With no class chosen, Finish returns false and the wizard stays open; selectedclass is
      // then null.
      CIMClassData data = searchpage.getSelectedCimClassData();
      selectedclass = data;
      if(selectedclass != null) {
         return true;
      }
      return false;
   }
   
   /**
    * Sets the window title; the selection is not used.
    */
   public void init(IWorkbench workbench, IStructuredSelection selection) {
      setWindowTitle(WIZARD_TITLE);
   }
   
   /**
    * Get selected CIM class
    * @return selected class or null
    */
   public CIMClassData getSelectedCIMClass() {
      // Stays null until Finish succeeds.
      return selectedclass;
   }   
}
