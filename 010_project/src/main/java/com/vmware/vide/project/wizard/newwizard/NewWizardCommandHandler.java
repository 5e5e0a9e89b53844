/*
 * Command-handler counterpart of the view action: execute opens the same new-project wizard in a
 * wizard dialog parented on the shell that was active when the command fired, and always returns
 * null as the command result.
 */
package com.vmware.vide.project.wizard.newwizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class NewWizardCommandHandler extends AbstractHandler implements IHandler 
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		// Taking the shell from the event parents the dialog on whichever shell invoked the
		// command, not necessarily the workbench window.
		Shell shell =HandlerUtil.getActiveShell(event);
		ProjectNewWizard wizard = new ProjectNewWizard();
		IWorkbench workbench = PlatformUI.getWorkbench();
		wizard.init(workbench,null);
		
		WizardDialog wdlg = new WizardDialog(shell,wizard);
		wdlg.open();
		
		return null;
	}
	
	

}
