/*
 * Asks the user how to install, using three radio buttons that all report to this page's
 * handleEvent. Picking one records a PackageInstallWizard install-type constant and marks the page
 * complete, so Next stays disabled until some choice is made. getNextPage then sends the VIB radio
 * to the wizard's VIB page and the other two to the default next page.
 */
package com.vmware.vide.rse.ui.wizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class PackageInstallSourcePage extends WizardPage implements Listener
{
	private Button vibButton;
	private Button depotButton;
	private Button profileButton;
	/**
	 * Holds VIB_INSTALL, DEPOT_INSTALL or PROFILE_INSTALL once a radio is picked; before any pick
	 * it keeps Java's default of 0.
	 */
	private int installType;
	
	protected PackageInstallSourcePage(String pageName) {
		super(pageName);
		setTitle("VIB Selection");
		setDescription("Select installation source");
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) 
	{
		Composite c0 = new Composite(parent, SWT.NONE);
		c0.setLayout(new GridLayout());
	
		Label label = new Label(c0, SWT.NONE);
		label.setText("Select install location for VIB packages:");
		
		vibButton = new Button(c0, SWT.RADIO);
		vibButton.setText("Install VIB package from local file system or &URL");
		vibButton.addListener(SWT.Selection, this);
		depotButton = new Button(c0, SWT.RADIO);
		depotButton.setText("Install VIB package from a &depot or off-line bundle");
		depotButton.addListener(SWT.Selection, this);
		profileButton = new Button(c0, SWT.RADIO);
		profileButton.setText("Install or apply image &profile from a depot or off-line bundle");
		profileButton.addListener(SWT.Selection, this);
	
		setControl(c0);
	}

	/**
	 * Maps the radio button that fired to a PackageInstallWizard install type. A selection event
	 * from the newly selected button marks the page complete.
	 */
	@Override
	public void handleEvent(Event event)
	{
		// SWT radios fire a selection event on the button losing selection as well as the one
		// gaining it, so only the newly selected one may set the type.
		if (!((Button) event.widget).getSelection())
		{
			return;
		}
		if (event.widget == vibButton)
		{
			installType = PackageInstallWizard.VIB_INSTALL;
		}
		else if (event.widget == depotButton)
		{
			installType = PackageInstallWizard.DEPOT_INSTALL;			
		}
		else if (event.widget == profileButton)
		{
			installType = PackageInstallWizard.PROFILE_INSTALL;						
		}
		setPageComplete(true);
	}

	@Override
	public IWizardPage getNextPage() 
	{
		
		// With the depot or profile radio chosen, the default next page is the one the wizard
		// added right after this page, its depot page.
		if (vibButton.getSelection())
		{
			return ((PackageInstallWizard) getWizard()).getVIBPage();
		}
			else return super.getNextPage();
	}
	public int getInstallType()
	{
		return installType;
	}
}
