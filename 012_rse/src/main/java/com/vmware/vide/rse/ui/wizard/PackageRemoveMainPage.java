/*
 * First page of the package-remove wizard: lists the packages that will be removed, taken from the
 * owning PackageRemoveWizard, and offers uninstall flags as checkboxes. Toggling a box adds or
 * removes its flag name in a list, and getOptions renders that list as command-line text.
 * DRY_RUN_OPTION is shared with the uninstall page, which uses it to tell a dry run from a real
 * removal.
 */
package com.vmware.vide.rse.ui.wizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class PackageRemoveMainPage extends WizardPage {

	/**
	 * Flag names of the checked boxes, in the order they were checked.
	 */
	private final List<String> options = new ArrayList<String>();

	protected PackageRemoveMainPage(String pageName) 
	{
		super(pageName);
		setTitle("Uninstall Options");
		setDescription("Choose options to uninstall packages");
	}

	@Override
	public void createControl(Composite parent) 
	{
		Composite c0 = new Composite(parent, SWT.NONE);
		c0.setLayout(new GridLayout());
		
		Label blank = new Label(c0, SWT.NONE);
		
		Label label = new Label(c0, SWT.NONE);
		label.setText("The following VIB packages will be removed from this host:");

		blank = new Label(c0, SWT.NONE);
		
      // Package names are read from the wizard when the control is built, so the page must belong
      // to a PackageRemoveWizard whose packages are already set.
      for (String pkg : ((PackageRemoveWizard)getWizard()).getPackageNames())
      {
         label = new Label(c0, SWT.NONE);
         label.setText("\t" + pkg);  
      }

      blank = new Label(c0, SWT.NONE);

      label = new Label(c0, SWT.NONE);
      label.setText("Uninstall Options:");
		
		// Each row of removeOptions gives a label, the flag name stored as button data, and a
		// tooltip.
		for (int i = 0; i < removeOptions.length; i++) 
		{
			final Button button = new Button(c0, SWT.CHECK);
			button.setText(removeOptions[i][0]);
			button.setData(removeOptions[i][1]);
			button.setToolTipText(removeOptions[i][2]);

			button.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					Button b = (Button)e.widget;
					if (b.getSelection())
						options.add((String)b.getData());
					else
						options.remove(b.getData());
				}
			});
		}
		
		setControl(c0);
	}

   /**
    * Renders the flags as " --" plus each name, e.g. force then maintenance-mode gives " --force
    * --maintenance-mode", or "" when none are checked.
    */
   public String getOptions()
   {
     StringBuffer optStr = new StringBuffer();
     for (String opt : options)
     {
        optStr.append(" --").append(opt);
     }
     return optStr.toString();
   }
   
	/**
	 * Package-visible so the uninstall page can check whether the option string asks only for a
	 * dry run.
	 */
	static final String DRY_RUN_OPTION = "dry-run";
	private final String [][] removeOptions = 
	{ {"&Dry Run (does not change the system)", DRY_RUN_OPTION, "Perform a dry-run only"},
    {"&Force uninstall", "force", "Bypass checks for package dependencies, conflicts, obsolescence, and acceptance levels"},
    {"&Maintenance mode", "maintenance-mode", "Pretends that maintenance mode is in effect"},
    {"No &live install", "no-live-install", "Forces an remove to /altbootbank even if the VIBs are eligible for live removal"},
	};

}
