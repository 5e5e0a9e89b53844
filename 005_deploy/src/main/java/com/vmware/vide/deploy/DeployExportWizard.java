/*
 * After the settings wizard finishes, stores the new operation's file deploy settings under its
 * name, then deploys just that operation in a background job. An anonymous database offers only
 * that operation, with its pre- and post-commands, and hands settings lookups to the file database
 * so the deployer can find what was just saved. If saving fails, an error dialog appears and the
 * wizard stays open.
 */
package com.vmware.vide.deploy;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;

/**
 * Export wizard that defines a new workspace deploy operation, saves it, and deploys the chosen
 * resources to the target with the operation's commands; the output goes to a console named
 * after the operation.
 */
public class DeployExportWizard extends DeployExportSettingsWizard {

   /**
    * The same database passed to the superclass; it also serves the settings readers of the
    * one-shot deploy.
    */
   private final FileDeployOperationsDatabase database;

   public DeployExportWizard() {
      this(new FileDeployOperationsDatabase());
   }

   private DeployExportWizard(FileDeployOperationsDatabase database) {
      // Starts from blank operation data, with target type "unknown" and entire directories off.
      // The empty selection fills the pages before init supplies the real one.
      super(database, new AutoDeployOperationData("", new ArrayList<IResource>(), "", "unknown", false));
      this.database = database;
      initFromConfiguration(StructuredSelection.EMPTY, true);
   }

   @Override
   public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
      super.init(workbench, currentSelection);
      // Re-fills the pages from the resources the workbench selection adapts to, replacing the
      // empty selection used by the constructor.
      initFromConfiguration(new StructuredSelection(IDE.computeSelectedResources(currentSelection)), true);
   }

   @Override
   public boolean performFinish() {
      if (!super.performFinish()) {
         return false;
      }
      final AutoDeployOperationData op = getOperationData();
      try {
         // Saving comes before the job is built, so the readers delegated below can find this
         // operation by name.
         new FileDeployExportData(op.getResources(), op.getTargetDestination(), op.getTargetType(),
               op.getCreateEntireDirs()).save(op.getName());
      } catch (Exception e) {
         MessageDialog.openError(getShell(), getWindowTitle(), "Cannot save the operation " + op.getName()
               + ": " + e.getMessage());
         return false;
      }
      // Only the new operation is offered for deploying, so other stored operations are not run.
      final IAutoDeployOperationsDatabase single = new IAutoDeployOperationsDatabase() {
         @Override
         public AutoDeployOperation[] getAutoDeployOperations() {
            return new AutoDeployOperation[] {
                  new AutoDeployOperation(op.getName(), op.getPreCommands(), op.getPostCommands()) };
         }

         @Override
         public IFileDeployExportDataReader getFileDeployExportDataReader(String name) {
            return database.getFileDeployExportDataReader(name);
         }

         @Override
         public IFileDeployExportDataReader[] getAllFileDeployExportDataReaders() {
            return database.getAllFileDeployExportDataReaders();
         }
      };
      Job job = new Job("Deploy " + op.getName()) {
         @Override
         protected IStatus run(IProgressMonitor monitor) {
            // Output goes to a console named like the job. The deployer's outcome is not passed
            // back, and the job returns OK.
            new AutoDeployer(single, ConsoleUtils.getConsole("Deploy " + op.getName())).run(monitor);
            return Status.OK_STATUS;
         }
      };
      // Marks the job as user-initiated so the platform shows its progress; the wizard closes
      // without waiting for it.
      job.setUser(true);
      job.schedule();
      return true;
   }
}
