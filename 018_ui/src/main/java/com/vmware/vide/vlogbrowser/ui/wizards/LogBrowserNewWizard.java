package com.vmware.vide.vlogbrowser.ui.wizards;

import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vide.vlogbrowser.core.fileops.LogxFileSetCreator;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Wizard for creating new log analysis files (.logx files).
 * <p>
 * When the wizard is finished, the editor for each .logx file marked to be
 * opened is opened automatically, and the created files are selected in the
 * Project Explorer.
 */
public class LogBrowserNewWizard extends Wizard implements INewWizard {

   /**
    * Enumerated string name indicating the standard log set.
    */
   public static final String STANDARD_LOG_SET = "Standard Log Set";

   /**
    * Enumerated string name indicating the vm-support log set.
    */
   public static final String VMSUPPORT_LOG_SET = "vm-support Log Set";

   // Keep track of the current selection, if any
   private ISelection selection;

   // Pages created within this Wizard
   private LBNewWizardStartPage fStartPage;
   private LBNewWizardPathPage fPathPage;
   private LBNewWizardFinishPage fFinishPage;

   /**
    * Constructor; the wizard shows a progress monitor.
    */
   public LogBrowserNewWizard() {
        super();
        // Needed because performFinish() runs its work through getContainer().run() with a
        // progress monitor.
        setNeedsProgressMonitor(true);
        setWindowTitle("New Log Analysis");
   }

   /**
    * Add the start, path and finish pages, and tell the start page which
    * pages may follow it.
    */
   @Override
   public void addPages() {

      fStartPage = new LBNewWizardStartPage(selection);
      addPage(fStartPage);

      fPathPage = new LBNewWizardPathPage(selection);
      addPage(fPathPage);

      fFinishPage = new LBNewWizardFinishPage(selection, fStartPage, fPathPage);
      addPage(fFinishPage);

      // The start page chooses which of these two pages follows it.
      fStartPage.setNextTwoPages(fPathPage, fFinishPage);
   }

   /**
    * This method is called when 'Finish' button is pressed on the Wizard. It
    * creates each .logx file marked to be created, opening it if requested.
    */
   @Override
   public boolean performFinish() {
      // List of all newly created .logx files
      final List<IFile> newLogxFilesInProject = new ArrayList<IFile>();

      // Read on the UI thread before the forked operation starts. The runnable only uses these
      // captured values.
      final List<LogxFile> lxFiles = fFinishPage.getLogxFileList();
      final String containerName = fStartPage.getProjectContainer();

      IRunnableWithProgress op = new IRunnableWithProgress() {
         public void run(IProgressMonitor monitor) throws InvocationTargetException {
            // One unit per entry. Skipped entries still report 1 unit, so the total adds up: 5
            // entries with 2 unchecked gives 2 skipped units plus 3 sub-monitor units.
            monitor.beginTask("Opening log files", lxFiles.size());

            for (LogxFile lxFile : lxFiles) {

               if (!lxFile.isCreateThisFile()) {
                  monitor.worked(1);
                  continue;
               }

               try {
                  IFile createdFile = openFile(containerName, lxFile,
                           new SubProgressMonitor(monitor, 1));
                  // Null means createLogxFile() reported failure. That file is left out of the
                  // selection and the loop continues.
                  if (createdFile != null) {
                     newLogxFilesInProject.add(createdFile);
                  }
               } catch (CoreException e) {
                  // A CoreException stops the remaining files. Files already created stay in the
                  // project.
                  monitor.done();
                  throw new InvocationTargetException(e);
               }
            }
            monitor.done();
         }
      };

      try {
         // The operation is forked and not cancelable. Returning false on failure keeps the wizard
         // open.
         getContainer().run(true, false, op);
      } catch (InterruptedException e) {
         return false;
      } catch (InvocationTargetException e) {
         e.printStackTrace();
         Throwable realException = e.getTargetException();
         MessageDialog.openError(getShell(), "Error", realException.getMessage());
         return false;
      }

      // If we have just created a .logx file, select it to show what we've done
      if (!newLogxFilesInProject.isEmpty() && newLogxFilesInProject.get(0).exists()) {
         expandProjectSelectFiles(newLogxFilesInProject);
      }

      // Report the host type and version to the HttpLogger.
      String hostSystemType = fStartPage.getHostTypeAndVersion();
      // Reported only after a successful finish.
      HttpLogger.logActivity("vlogbrowser", "AccessHostType",
               hostSystemType);

      return true;
   }

   /**
    * Create a new .logx file.
    */
   private IFile openFile(String containerName, LogxFile lxFile, IProgressMonitor monitor)
            throws CoreException {
      // Read before the file is created.
      boolean openEditor = lxFile.isOpenEditor();
      // Create the new .logx file.
      // Exit with a null if the file could not be created for some reason.
      try {
         if (!LogxFileSetCreator.createLogxFile(containerName, lxFile, null,
                  monitor)) {
            return null;
         }
      } catch (Exception e) {
         // Any exception from creation is rethrown as a CoreException. throwCoreException() always
         // throws, so the code below never runs after a failure.
         throwCoreException(e.getMessage());
      }

      String tmpFileName = lxFile.getLogxFileName();
      // The extension is added only if missing, e.g. "esx1" becomes "esx1.logx" and "esx1.logx" is
      // kept as is.
      if (!tmpFileName.endsWith(".logx")) {
         tmpFileName += ".logx";
      }

      // Open the new file for editing if so requested.
      final String fileName = tmpFileName;
      // The resource for containerName must be an IContainer, or this cast fails.
      final IFile file = ((IContainer) LogxFileSetCreator.getLogxResource(containerName))
               .getFile(new Path(fileName));
      if (openEditor) {
         monitor.setTaskName("Opening " + fileName + "...");
         // Opening an editor needs the UI thread, and this code runs in the forked operation
         // thread. syncExec waits, so editors open in list order. A PartInitException is only
         // printed and does not stop the finish.
         getShell().getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
               try {
                  IWorkbenchPage page = PlatformUI.getWorkbench()
                           .getActiveWorkbenchWindow().getActivePage();
                  IDE.openEditor(page, file, true);
               } catch (PartInitException e) {
                  e.printStackTrace();
               }
            }
         });
      }

      // All ok
      monitor.worked(1);
      monitor.done();
      return file;
   }

   /**
    * Always throws. The status carries IStatus.OK as its code and no cause.
    */
   private void throwCoreException(String message) throws CoreException {
      IStatus status = new Status(IStatus.ERROR, "com.vmware.vide.vlogbrowser.ui",
               IStatus.OK, message, null);
      throw new CoreException(status);
   }

   /**
    * Remember the selection in the workbench for the wizard pages.
    */
   @Override
   public void init(IWorkbench workbench, IStructuredSelection selection) {
      // Stored for the pages, which receive it in addPages(), so this must run first.
      this.selection = selection;
   }

   /**
    * Return the host chosen in the first wizard page (may be out of date!).
    * 
    * @return String
    */
   protected String getChosenSrcHost() {
      return fStartPage.getSrcHostChoice();
   }

   /**
    * Return the log format selected in the first wizard page.
    * 
    * @return LogxFile that has been selected as the log format in page 1 of
    *         the Wizard.
    */
   protected LogxFile getSelectedLogFormat() {
      return fStartPage.getLogFormatChoice();
   }

   /**
    * Return the name of the log format selected by the first wizard page.
    * 
    * @return String; may be standard log collection.
    */
   protected String getSelectedLogFormatName() {
      return fStartPage.getSelectedLogFormatName();
   }

   /**
    * Return the project container chosen in the first wizard page.
    * 
    * @return Chosen project container (String)
    */
   protected String getChosenProjectContainer() {
      return fStartPage.getProjectContainer();
   }

   /**
    * Return the name of the local connection to use to access the log files,
    * as given by the first wizard page.
    * 
    * @return name given to the connection to use
    */
   protected String getRseLocalConnName() {
      return fStartPage.getRseLocalConnName();
   }

   /**
    * Return the target host type chosen in the first wizard page (may be out
    * of date!).
    * 
    * @return String
    */
   protected String getSrcHostType() {
      return fStartPage.getSrcHostType();
   }

   /**
    * Return value of the Host-supports-SSH2 checkbox in the Start Page.
    * 
    * @return Value of the SSH2 checkbox.
    */
   protected boolean getSrcSupportSsh() {
      return fStartPage.getSrcSupportSsh();
   }

   /**
    * Return the parent directory entered by the user on the Log Paths wizard
    * page.
    * 
    * @return String containing the parent directory
    */
   protected String getParentDir() {
      return fPathPage.getParentDir();
   }

   /**
    * Return the list of file patterns as entered by the user on the Log Paths
    * wizard page.
    * 
    * @return String containing the list of file patterns
    */
   protected String getFilePatterns() {
      return fPathPage.getFilePatterns();
   }

   /**
    * Return the TGZ filepath entered by the user on the Log Paths wizard page.
    * 
    * @return String containing the TGZ filepath
    */
   protected String getTGZFilepath() {
      return fPathPage.getTGZFilepath();
   }

   //
   // HELPER FUNCTIONS
   //

   /**
    * Select and reveal the .logx files just created in the Project Explorer
    * (or, if that is not visible, in the Resource Navigator).
    * 
    * @param myCreatedLogxFiles
    *           List of .logx files created in the wizard.
    */
   private void expandProjectSelectFiles(final List<IFile> myCreatedLogxFiles) {

      // Deferred with asyncExec so the reveal happens after performFinish() returns and the wizard
      // closes.
      getShell().getDisplay().asyncExec(new Runnable() {
         @Override
         public void run() {
            try {

               // Get the active workbench page for the workbench in which the
               // Wizard appears
               IWorkbenchPage page = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage();

               // Obtain the Project Explorer view; if it is not visible, try
               // the Resource Navigator.
               IViewPart myProjectTree = page
                        .findView("org.eclipse.ui.navigator.ProjectExplorer");
               // Falls back to the Resource Navigator. If neither view is open and visible,
               // nothing is revealed.
               if ((myProjectTree == null) || !page.isPartVisible(myProjectTree)) {
                  myProjectTree = page.findView("org.eclipse.ui.views.ResourceNavigator");
                  if ((myProjectTree == null) || !page.isPartVisible(myProjectTree)) {
                     return;
                  }
               }

               // Select and reveal the new .logx files in the view
               ISetSelectionTarget mySelectionTarget = (ISetSelectionTarget) myProjectTree;
               ISelection lxFilesSelection = new StructuredSelection(myCreatedLogxFiles);
               mySelectionTarget.selectReveal(lxFilesSelection);

            } catch (Exception e) {
               MessageDialog.openError(getShell(), "Error showing .logx file in project",
                        e.getMessage());
               e.printStackTrace();
            }
         }
      });
   }

}
