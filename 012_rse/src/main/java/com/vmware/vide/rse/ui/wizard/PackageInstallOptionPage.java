/*
 * Shows one checkbox per row of a fixed table of package-install flags and keeps the flag names of
 * the checked boxes in a list. That list is updated by each box's selection listener and read back
 * by getOptions, which turns it into a command-line suffix for the wizard to append.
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

public class PackageInstallOptionPage extends WizardPage {

	Composite composite;
   private List<String> options;
   Button vibButton;
   Button profileButton;
	/**
	 * Each row is {checkbox label with an & mnemonic, flag name without leading dashes, tooltip
	 * text}; the middle entry is what ends up after "--" in getOptions.
	 */
	private final String [][] installOptions =
	{ {"&Dry run (does not change the system)", "dry-run", "Perform a dry-run only"},
		{"&Force install", "force", "Bypass checks for package dependencies, conflicts, obsolescence, and acceptance levels"},
		{"&Maintenance mode", "maintenance-mode", "Pretends that maintenance mode is in effect"},
		{"No &live install", "no-live-install", "Forces an install to /altbootbank even if the VIBs are eligible for live installation"},
		{"No &signature check", "no-sig-check", "Bypasses acceptance level verification, including signing"},
	};

	protected PackageInstallOptionPage(String pageName) {
		super(pageName);
		setTitle("Install Options");
		setDescription("Select options to install a package");
		options = new ArrayList<String>();
	}

	@Override
	public void createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("Install options:");
		
		for (int i = 0; i < installOptions.length; i++) 
		{
			final Button button = new Button(composite, SWT.CHECK);
			button.setText(installOptions[i][0]);
			// The flag name rides on the button as its data so one shared listener body can tell
			// which option was toggled.
			button.setData(installOptions[i][1]);
			button.setToolTipText(installOptions[i][2]);

			button.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					Button b = (Button)e.widget;
					// Checking adds the flag and unchecking removes it by equality, so the list
					// order follows the order the user ticked the boxes.
					if (b.getSelection())
					   options.add((String)b.getData());
					else
						options.remove(b.getData());
				}
			});
		}
		
		setControl(composite);
	}
	
	/**
	 * Joins the checked flags, each as " --" plus its name, e.g. dry-run then force gives "
	 * --dry-run --force"; the leading space lets callers append it straight to a command, and no
	 * checked boxes gives "".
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
	
	public void updateOptions()
	{		
	}	
}
