/*
 * Builds a preference page with two checkboxes and a button. The checkboxes are loaded from
 * PortalManager's static settings when the controls are created, and written back to PortalManager
 * only when OK is pressed. Restore Defaults ticks both boxes on screen without saving them, so
 * Cancel after it leaves the stored settings unchanged. The button opens the dashboard at once,
 * whether or not the dialog is later confirmed.
 */
package com.vmware.vide.dashboard;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A class representing the Dashboard settings page in <b>Preferences</b>.
 */
public class DashboardPreferencePage extends PreferencePage implements
      IWorkbenchPreferencePage {

   private Composite composite;
   private Button enableButton;
   private Button openButton;
   private Button disableUpdateSitesButton;
   
   public void init(IWorkbench workbench) {
   }

   /**
    * Lays out a two-column grid. Both checkboxes span the two columns, and the open button sits in
    * the first cell, filled horizontally, pinned to the top and not grabbing extra space.
    */
   protected Control createContents(Composite parent) {
      composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		layout.numColumns = 2;
      
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		composite.setLayoutData(data);
		
		enableButton = new Button(composite, SWT.CHECK);
		enableButton.setText("&Show Dashboard on Startup");
		data = new GridData(GridData.GRAB_HORIZONTAL);
		data.horizontalSpan = 2;
		enableButton.setLayoutData(data);
		
		openButton = new Button(composite, SWT.NONE);
		openButton.setText("&Open the Dashboard");
		data = new GridData(GridData.FILL, GridData.BEGINNING, false, false);
		openButton.setLayoutData(data);
		openButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
				OpenDashboard();
			}
		});
		
		disableUpdateSitesButton = new Button(composite, SWT.CHECK);
		disableUpdateSitesButton.setText("&Disable non-VMware Update Sites when installing VMware plug-ins.");
		disableUpdateSitesButton.setToolTipText("When checked, VMware Workbench will disable Available Software sites\n" +
				                                  "that don't have VMware content, such as Eclipse update sites.");
		data = new GridData(GridData.GRAB_HORIZONTAL);
		data.horizontalSpan = 2;
		disableUpdateSitesButton.setLayoutData(data);
		
		// Must run after all buttons exist, because it sets their selection from the current
		// settings.
		initializeValues();
		return composite;
   }

   private void OpenDashboard() {
   	PortalManager.getInstance().open();
   }

	private void initializeValues() {
		enableButton.setSelection(PortalManager.getEnabledOnStartup());
		disableUpdateSitesButton.setSelection(PortalManager.needDisableRepositories());
	}
	
	private void updateStatus(String message) {
		setValid(true);
	}

	/**
	 * Gives the page the plug-in's preference store; the checkbox values themselves are read and
	 * written through PortalManager, not through this store.
	 */
	protected IPreferenceStore doGetPreferenceStore() {
		return Activator.getDefault().getPreferenceStore();
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
		enableButton.setSelection(true);
		disableUpdateSitesButton.setSelection(true);
		updateStatus(null);
	}

	/**
	 * Saves both checkbox states and returns true so the dialog may close.
	 */
	public boolean performOk() {
		PortalManager.setEnabledOnStartup(enableButton.getSelection());
		PortalManager.setNeedDisableRepositories(disableUpdateSitesButton.getSelection());
		return true;	
	}
}
