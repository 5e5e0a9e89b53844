/*
 * Collects a CIM host and a set of CIM classes through a wizard and, on Finish, passes them to
 * CIMBrowserEngine.addCIMClassesInView for the view id given at construction. The host comes from
 * the host page when that page is shown, and otherwise from the host passed to the constructor.
 * The class page supplies the class names and whether all classes were chosen. Any failure is
 * shown in a dialog, and the wizard stays open.
 */
package com.vmware.vide.cimtools.ui.cimbrowser;

import com.vmware.vide.cimtools.core.cimbrowser.CIMBrowserEngine;
import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.cimtools.utils.CIMToolsException;
import com.vmware.vide.cimtools.utils.UtilDialog;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class CIMBrowserWizard extends Wizard implements INewWizard {
   
   private static final String WIZARD_TITLE =
         "Workbench CIM Browser";

   private static final String CONTEXT_HELP_CONTENTS_ID =
         "context-cimbrowser-wizard";
   private static final String ERROR_VIEWREFRESH =
         "Failed to refresh CIM browser view";
   private static final String ERROR_UNKNOWNHOST =
         "Unable to access Host";
   
   private AddHostPage addhostpage;
   private AddCIMClassPage addcimclasspage;
   private String viewid;
   private CIMHost cimhost;
   /**
    * When true, the host page is added, and its selection replaces cimhost in performFinish.
    */
   private boolean openhostselpage;
   private boolean selclassonly;
   
   /**
    * Constructor.
    */
   public CIMBrowserWizard(CIMHost _cimhost, String _viewid, boolean _openhostselpage, boolean _selclassonly) {
      super();
      setWindowTitle(WIZARD_TITLE);
      openhostselpage = _openhostselpage;
      selclassonly = _selclassonly;
      // Both pages are built here even when the host page is never added, so addPages only decides
      // which of them to register.
      addhostpage = new AddHostPage();
      addcimclasspage = new AddCIMClassPage(selclassonly);
      cimhost = _cimhost;
      viewid = _viewid;
   }
   
   @Override
   public void addPages() {
      super.addPages();   
      // The host page goes first so the host is picked before its classes.
      if(openhostselpage) {
         addPage(addhostpage); 
      }
      addPage(addcimclasspage);
      // Help is bound only when a shell already exists; otherwise the step is skipped.
      if (getShell() != null) {
         PlatformUI.getWorkbench().getHelpSystem().
            setHelp(getShell(),"com.vmware.vide.cimtools.help." + CONTEXT_HELP_CONTENTS_ID);                    
      }
   }

   /**
    * This method is called when 'Finish' button is pressed in the wizard.
    * Adds the selected CIM classes of the host to the view.
    */
   @Override
   public boolean performFinish() {
      CIMHost host = openhostselpage? addhostpage.getSelectedCIMHost() : cimhost;
      // A null or invalid host skips the engine call and shows ERROR_UNKNOWNHOST with no cause.
      if(host != null && host.isValid()) {
         try {
            String[] classnames = addcimclasspage.getAddedClassnames();  
            CIMBrowserEngine.addCIMClassesInView(viewid, host, addcimclasspage.isAllCIMClassSelected(),
                  classnames);
            return true;
         } catch(CIMToolsException ce) {
            UtilDialog.openDialog(ce);  
         } catch(Exception e) {
            UtilDialog.openDialog(
                  CIMToolsException.createCommonException(ERROR_VIEWREFRESH, e));
         }
         // Returning false keeps the wizard open so the user can change the choice and retry.
         return false;
      } else {
         UtilDialog.openDialog(
               CIMToolsException.createCommonException(ERROR_UNKNOWNHOST, null));  
         return false;
      }
   }
   
   /**
    * Sets the window title; the selection is not used.
    */
   public void init(IWorkbench workbench, IStructuredSelection selection) {
      setWindowTitle(WIZARD_TITLE);
   }
}
