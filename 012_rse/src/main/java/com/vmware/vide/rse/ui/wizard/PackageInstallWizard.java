/*
 * Five-page JFace wizard that collects what is needed to install a package on the RSE host passed
 * to init. The pages are added in the order source, depot, VIB, options, install; the source and
 * VIB pages override getNextPage to skip forward, and the other pages use this order. The
 * remaining methods hand out pages and forward each value query to the page that holds it.
 */
package com.vmware.vide.rse.ui.wizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.rse.core.model.IHost;

public class PackageInstallWizard extends Wizard
{
   
   /**
    * Install types recorded by the source page when a radio is chosen and returned by
    * getInstallType.
    */
   public final static int VIB_INSTALL = 1;
   public final static int DEPOT_INSTALL = 2;
   public final static int PROFILE_INSTALL = 3;
   
   private PackageInstallVIBPage vibPage;
   private PackageInstallInstallPage installPage;
   private PackageInstallSourcePage sourcePage;
   private PackageInstallOptionPage optionPage;
   private PackageInstallDepotPage depotPage;
	
   private IHost host;

	public PackageInstallWizard()
	{
		// The progress monitor lets pages run long operations through the container's run method.
		setNeedsProgressMonitor(true);
		setWindowTitle("Install Wizard");
      setHelpAvailable(false);		
	}

   public void init(IHost host)
	{
		this.host = host;
	}
	
   @Override
   public void addPages()
   {
      // The order of these addPage calls sets the default Next order that the pages' getNextPage
      // methods rely on.
      sourcePage = new PackageInstallSourcePage("Source Page");
      addPage(sourcePage);
      depotPage = new PackageInstallDepotPage("Depot Page");
      addPage(depotPage);
      vibPage = new PackageInstallVIBPage("VIB Page");
      addPage(vibPage);
      optionPage = new PackageInstallOptionPage("Option Page");
      addPage(optionPage);
      installPage = new PackageInstallInstallPage("Install Page");
      addPage(installPage);
   }

   /**
    * Finishing does no work of its own and always closes the wizard.
    */
   @Override
   public boolean performFinish()
   {
     return true;
   }

   public IWizardPage getOptionPage()
   {
      return optionPage;
   }
   
   public IWizardPage getDepotPage()
   {
      return depotPage;
   }
   
   public IWizardPage getVIBPage()
   {
      return vibPage;
   }
   
   public IWizardPage getInstallPage()
   {
      return installPage;
   }
   
   /**
    * Returns 0 until the user has picked a source radio.
    */
   public int getInstallType()
   {
      return sourcePage.getInstallType();
   }
   
   public String getPackageFile()
   {
      return vibPage.getPackageFile();
   }
   public String getDepot()
   {
      return depotPage.getDepot();
   }
   public String getDepotSelection()
   {
      return depotPage.getDepotSelection();
   }
   
   public String getOptionString()
   {
      return optionPage.getOptions();
   }
   
	public IHost getHost(){
		return host;
	}

	/**
	 * Forwards to the install page.
	 */
	public boolean rebootNeeded() 
	{
	   return installPage.rebootNeeded();
	}
}
