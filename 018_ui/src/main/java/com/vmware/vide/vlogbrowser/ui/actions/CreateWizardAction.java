/*
 * Cheat-sheet action that opens a new-resource wizard in a WizardDialog. A first parameter of
 * "logx" picks the log browser wizard, and anything else picks the basic new-project wizard. The
 * cheat sheet is told the action failed only when the user cancels.
 */
package com.vmware.vide.vlogbrowser.ui.actions;

import com.vmware.vide.vlogbrowser.ui.wizards.LogBrowserNewWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.ICheatSheetAction;
import org.eclipse.ui.cheatsheets.ICheatSheetManager;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * 
 * Create Wizard Action Handler class.
 */
public class CreateWizardAction extends Action implements ICheatSheetAction {
	/** Wizard type parameter selecting the .logx wizard */
	public static final String NEW_LOGX = "logx"; //$NON-NLS-1$

	/**
	 * Execute the action
	 * 
	 * @see org.eclipse.ui.cheatsheets.ICheatSheetAction#run(String[],
	 *      ICheatSheetManager)
	 */
	public void run(final String[] params, ICheatSheetManager manager) {
		String wizardType = ""; //$NON-NLS-1$
		if (params != null) {
			// Only the first parameter is read. Null parameters leave "", which selects the
			// project wizard.
			wizardType = params[0];
		}

		INewWizard wizard;
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (wizardType.equals(NEW_LOGX)) {
			wizard = new LogBrowserNewWizard(); 
		} else {
			wizard = new BasicNewProjectResourceWizard();
		}
		// The wizard gets an empty selection and must be initialised before the dialog is built
		// around it.
		wizard.init(workbench, new StructuredSelection());
		IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
		Shell parent = activeWorkbenchWindow.getShell();
		WizardDialog dialog = new WizardDialog(parent, (IWizard) wizard);
		// create() builds the dialog shell, which setHelp needs to attach the context help.
		dialog.create();
		activeWorkbenchWindow.getWorkbench().getHelpSystem()
				.setHelp(dialog.getShell(), "org.eclipse.ui.new_wizard_context"); //$NON-NLS-1$
		int result = dialog.open();
		// A successful finish is not reported here; only a cancel calls notifyResult(false).
		if (result == Window.CANCEL) {
			/*
			 * If cancel is selected, the wizard did not run
			 */
			notifyResult(false);
		}
	}
}
