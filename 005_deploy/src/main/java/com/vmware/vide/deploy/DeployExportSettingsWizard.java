/*
 * Runs a two-page wizard that creates or edits an auto deploy operation, where a file export page
 * and a command editing page both change the same AutoDeployOperationData passed to the
 * constructor. Either init, from the workbench, or initFromConfiguration, from a caller with a
 * selection and a new or edit flag, sets the selection that addPages then hands to the main page.
 * performFinish fills in a target type of unknown from the main page, copies the working data into
 * the object getOperationData returns, and lets the main page finish.
 */
package com.vmware.vide.deploy;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Wizard for creating or editing an auto deploy operation.
 *
 */
public class DeployExportSettingsWizard
extends Wizard implements IExportWizard 
{
	/**
	 * Title set by init; initFromConfiguration uses the new or edit title instead.
	 */
	private static final String DEFAULT_AUTO_DEPLOY_OPERATION_TITLE
				= "Auto Deploy Operation";

	private static final String NEW_AUTO_DEPLOY_OPERATION_TITLE
		= "New Auto Deploy Operation";

	private static final String EDIT_AUTO_DEPLOY_OPERATION_TITLE
		= "Edit Auto Deploy Operation";

	/**
	 * The banner icon is loaded from the IDE plug-in's wizard banner folder, not from this
	 * plug-in.
	 */
	private static final String IDE_WORKBENCH_ID = "org.eclipse.ui.ide"; //$NON-NLS-1$
	private static final String IDE_WORKBENCH_WIZARD_ICONPATH
			= "/icons/full/wizban/"; //$NON-NLS-1$

	/**
	 * The current selection when the wizard was launched.
	 */
	private IStructuredSelection selection;

	/**
	 * Main page of the wizard
	 */
	private WizardDeployFileExportPage2 mainPage;

	private WizardDeployEditCommandPage editCommandPage;
	
	/**
	 * Copy made in performFinish; it stays null if the wizard is never finished.
	 */
	private AutoDeployOperationData data;

	/**
	 * The object both pages edit directly; it is the same instance the caller passed in.
	 */
	private AutoDeployOperationData workingData;

	private final IAutoDeployOperationsDatabase database;
	
	private boolean newWizard = false;
	
	/**
	 *	Create an instance of this class
	 */
	public DeployExportSettingsWizard(IAutoDeployOperationsDatabase database, AutoDeployOperationData data) {
		// The wizard's dialog settings live in their own section of the plug-in settings, which is
		// created the first time so that it always exists.
		IDialogSettings workbenchSettings = Activator.getDefault()
				.getDialogSettings();
		IDialogSettings section = workbenchSettings
				.getSection("DeployExportSettingsWizard");//$NON-NLS-1$
		if (section == null) {
			section = workbenchSettings
					.addNewSection("DeployExportSettingsWizard");//$NON-NLS-1$
		}
		setDialogSettings(section);
		this.database = database;
		this.workingData = data;
	}

	/**
	 *	Adds the pages to the wizard.
	 */
	@Override
	public void addPages() {
		super.addPages();
		// Uses the selection set earlier by init or initFromConfiguration; if neither ran it is
		// null.
		mainPage = new WizardDeployFileExportPage2(selection, database, workingData);
		addPage(mainPage);
	
		editCommandPage = new WizardDeployEditCommandPage("EditCommandsPage", workingData);
		addPage(editCommandPage);
	}

	/**
	 *	Performs finish by keeping a copy of the working data
	 *  and finishing the main page.
	 */
	public boolean performFinish() {
		// A target type of unknown is replaced by the one chosen on the main page; any other value
		// is kept.
		if ("unknown".equals(workingData.getTargetType())) {
			workingData.setTargetType(mainPage.getTargetType());
		}
		// The copy is taken before mainPage.finish, so it is kept even when finishing returns
		// false.
		data = new AutoDeployOperationData(workingData);
		return mainPage.finish();
	}

	/**
	 *	The <code>Wizard</code> implementation of this method
	 *  looks for the current workbench selection and uses it
	 *  as the selection of the wizard.
	 */
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		this.selection = currentSelection;
		// Converts the selection to resources; if none are found the original selection is kept,
		// and if that is empty the active editor's resource is tried.
		List<?> selectedResources = IDE.computeSelectedResources(currentSelection);
		if (!selectedResources.isEmpty()) {
			this.selection = new StructuredSelection(selectedResources);
		}

		// Falls back through the active window, page and editor, stopping quietly wherever one is
		// missing.
		if (this.selection.isEmpty()) {
			if (workbench.getActiveWorkbenchWindow() != null) {
				IWorkbenchPage page = workbench.getActiveWorkbenchWindow()
						.getActivePage();
				if (page != null) {
					IEditorPart currentEditor = page.getActiveEditor();
					if (currentEditor != null) {
						Object selectedResource = currentEditor
								.getEditorInput().getAdapter(IResource.class);
						if (selectedResource != null) {
							this.selection = new StructuredSelection(
									selectedResource);
						}
					}
				}
			}
		}
		setWindowTitle(DEFAULT_AUTO_DEPLOY_OPERATION_TITLE);
		ImageDescriptor desc = AbstractUIPlugin.imageDescriptorFromPlugin(IDE_WORKBENCH_ID,
				IDE_WORKBENCH_WIZARD_ICONPATH + "exportdir_wiz.png"); //$NON-NLS-1$
		setDefaultPageImageDescriptor(desc);
	}
	
	public void initFromConfiguration(IStructuredSelection selection, boolean newWizard) {
		this.selection = selection;
		this.newWizard = newWizard;
		// Only a new operation gets the selected resources added; editing keeps the resources
		// already in the working data.
		if(newWizard)
		{
			setWindowTitle(NEW_AUTO_DEPLOY_OPERATION_TITLE);
			// Put each resource from the selection into the resources of new entry
			if(selection != null)
			{
				for(Iterator<?> it = selection.iterator(); it.hasNext(); )
				{
					Object o = it.next();
					// Resources are checked directly; other objects are adapted to IResource,
					// which may give null, and isSupportedResource then rejects it.
					if(o instanceof IResource)
					{
						if(isSupportedResource((IResource) o))
							this.workingData.getResources().add((IResource) o);
					}
					else if(o instanceof IAdaptable)
					{
						IResource r = ((IAdaptable) o).getAdapter(IResource.class);
						if(isSupportedResource(r))
							this.workingData.getResources().add(r);
					}
				}
			}
		}
		else
		{
			setWindowTitle(EDIT_AUTO_DEPLOY_OPERATION_TITLE);
		}
		ImageDescriptor desc = AbstractUIPlugin.imageDescriptorFromPlugin(IDE_WORKBENCH_ID,
				IDE_WORKBENCH_WIZARD_ICONPATH + "exportdir_wiz.png"); //$NON-NLS-1$
		setDefaultPageImageDescriptor(desc);
	}
	
	/**
	 * Accepts files, folders and projects; null and any other resource type, such as the workspace
	 * root, are rejected.
	 */
	private boolean isSupportedResource(IResource r)
	{
		if(r == null)
			return false;
		int type = r.getType();
		return (type == IResource.FOLDER 
				|| type == IResource.PROJECT 
				|| type == IResource.FILE);
	}

	public AutoDeployOperationData getOperationData()
	{
		return this.data;
	}

	public boolean isNewWizard() {
		return newWizard;
	}
}
