/*
 * Collects the VibPackage items of a selection for a two-page uninstall wizard, and exposes them
 * to the pages and callers along with the target host and the values read from its pages. init
 * must run before anything reads the package list. getOptions and rebootNeeded only work once
 * addPages has created the pages.
 */
package com.vmware.vide.rse.ui.wizard;

import com.vmware.vide.rse.ui.dialogs.PackageManagerDialog.VibPackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.rse.core.model.IHost;

public class PackageRemoveWizard extends Wizard {
	private IHost host = null;
	private final List<VibPackage> vibPackages;
	private PackageRemoveMainPage mainPage;
	private PackageRemoveUninstallPage uninstallPage;

	public PackageRemoveWizard() {
		setNeedsProgressMonitor(true);
		setWindowTitle("Uninstall Wizard");
		vibPackages = new ArrayList<VibPackage>();
	}

	/**
	 * The host is stored even for a null or empty selection. Selected items that are not
	 * VibPackage objects are skipped, and the list keeps the selection's order.
	 */
	public void init(IHost host, IStructuredSelection selection) {
		this.host = host;
		if (selection == null || selection.isEmpty()) {
			return;
		}
		Iterator itor = selection.iterator();
		while (itor.hasNext()) {
			Object object = itor.next();
			if (object instanceof VibPackage) {
				VibPackage pkg = (VibPackage) object;
				vibPackages.add(pkg);
			}
		}
	}

	public void addPages() {
		mainPage = new PackageRemoveMainPage("Option Page");
		addPage(mainPage);

		uninstallPage = new PackageRemoveUninstallPage("Uninstall Page");
		addPage(uninstallPage);
	}

	public boolean performFinish() {
		return true;
	}

	/**
	 * Names come from each package's toString, in list order; an empty list gives an empty array.
	 */
	public String[] getPackageNames() {
		String[] names = new String[vibPackages.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = vibPackages.get(i).toString();
		}
		return names;
	}

	/**
	 * Returns the wizard's own list, so changes made through it show up here.
	 */
	public List<VibPackage> getPackages() {
		return vibPackages;
	}

	public String getOptions() {
		return mainPage.getOptions();
	}

	public IHost getHost() {
		return host;
	}
	
	public boolean rebootNeeded() {
		return uninstallPage.rebootNeeded();
	}
}
