/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.wizards.newconnection;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.IHost;

/** Creates a connection of one system type from its main page. */
public class RSEDefaultNewConnectionWizard extends Wizard {
   private IRSESystemType systemType;
   private RSEDefaultNewConnectionWizardMainPage mainPage;
   private IHost createdHost;

   public RSEDefaultNewConnectionWizard() {
      setWindowTitle("New Connection");
   }

   public IRSESystemType getSystemType() {
      return systemType;
   }

   public void setSystemType(IRSESystemType systemType) {
      this.systemType = systemType;
   }

   protected RSEDefaultNewConnectionWizardMainPage createMainPage(IRSESystemType systemType) {
      RSEDefaultNewConnectionWizardMainPage page =
         new RSEDefaultNewConnectionWizardMainPage(this, getPageTitle(), "Define connection information");
      page.setSystemType(systemType);
      return page;
   }

   public String getPageTitle() {
      return systemType == null ? "Remote System Connection" : "Remote " + systemType.getLabel() + " System Connection";
   }

   public RSEDefaultNewConnectionWizardMainPage getMainPage() {
      return mainPage;
   }

   @Override
   public void addPages() {
      mainPage = createMainPage(systemType);
      addPage(mainPage);
   }

   protected boolean hasAdditionalPages() {
      // This is always false here, so no subsystem page follows the main page. The RSE wizard
      // gathers such pages from the subsystem configurations of the system type.
      return false;
   }

   protected ISystemNewConnectionWizardPage getFirstAdditionalPage() {
      return null;
   }

   @Override
   public IWizardPage getNextPage(IWizardPage page) {
      if (page == mainPage && hasAdditionalPages()) {
         return getFirstAdditionalPage();
      }
      return super.getNextPage(page);
   }

   /** Creates the connection; the page shows the reason when that fails. */
   @Override
   public boolean performFinish() {
      try {
         createdHost = RSECorePlugin.getTheSystemRegistry().createHost(systemType, mainPage.getConnectionName(),
                                                                         mainPage.getHostName(),
                                                                         mainPage.getConnectionDescription());
         return true;
      } catch (Exception e) {
         mainPage.setErrorMessage(e.getMessage());
         return false;
      }
   }

   public IHost getCreatedHost() {
      return createdHost;
   }
}
