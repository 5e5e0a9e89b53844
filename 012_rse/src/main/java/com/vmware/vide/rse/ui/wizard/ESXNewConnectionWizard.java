/*
 * Extends VCNewConnectionWizard so that an ESX connection shows a second page of setup tips after
 * its main page. The tips page is built on the first call to createMainPage, and getNextPage links
 * the main page straight to it.
 */
package com.vmware.vide.rse.ui.wizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.ui.wizards.newconnection.ISystemNewConnectionWizardPage;

public class ESXNewConnectionWizard
   extends VCNewConnectionWizard {
   private ISystemNewConnectionWizardPage esxWarnPage;

   @Override
   public void dispose() {
      super.dispose();
      this.esxWarnPage = null;
   }

   @Override
   protected ESXNewConnectionWizardMainPage createMainPage(
      IRSESystemType systemType) {
      // The tips page is built once and reused by later calls. dispose drops the reference.
      if (esxWarnPage == null) {
         esxWarnPage =
            new ESXNewConnectionWizardWarnPage(this, null, "Warning",
               "ESX Connection Tips",
               " Useful tips when connecting to ESX hosts");
      }
      return super.createMainPage(systemType);
   }

   protected boolean hasAdditionalPages() {
      if (esxWarnPage != null) {
         return true;
      } else {
         return false;
      }
   }

   protected ISystemNewConnectionWizardPage getFirstAdditionalPage() {
      return esxWarnPage;
   }

   @Override
   public IWizardPage getNextPage(IWizardPage page) {
      // Only the main page has a successor. From the tips page, or from any other page, there is
      // no next page, so the chain ends there.
      if (page instanceof ESXNewConnectionWizardMainPage) {
         return (IWizardPage)esxWarnPage;
      } else {
         return null;
      }
   }
}
