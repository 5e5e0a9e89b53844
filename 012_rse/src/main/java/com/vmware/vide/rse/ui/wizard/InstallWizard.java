/*
 * Runs a three-page install flow and passes data between its pages. The progress page reads the
 * package file and hosts chosen on the main page through getPackageFile and getSelectedHost, and
 * the summary page reads the progress page's reports through getReports. init records the first
 * selected element as a starting host or file for the pages. Finish is enabled only on the summary
 * page. performFinish then reads the ticked hosts and, in a non-cancelable background run, reboots
 * each one or restarts its host agent, showing an error dialog if any host fails.
 */
package com.vmware.vide.rse.ui.wizard;

import com.vmware.vide.rse.VIDERSEPlugin;
import com.vmware.vide.rse.api.impl.RemoteProcess;
import com.vmware.vide.rse.util.RSEHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * A wizard to install a VIB package.
 * 
 */
public class InstallWizard extends Wizard {
   private InstallMainPage mainPage;
   private InstallProgressPage progressPage;
   private InstallSummaryPage summaryPage;
   private IHost initHost = null;
   private IFile initFile = null;

   /**
    * Joined to the plugin's help id with a dot to form the context help id set in addPages.
    */
   private static String CONTEXT_HELP_ID = "context-install-wizard";

   /**
    * Empty constructor<br>
    * The constructor sets the Progress Monitor Dialog and sets the Title.
    */
   public InstallWizard() {
      // Gives getContainer().run in performFinish a progress area to report to.
      setNeedsProgressMonitor(true); // sets the progress monitor dialog
      setWindowTitle("Install Wizard");
   }

   /**
    * Called when the finish button is pressed. Invoked by the framework<br>
    * Reboots the selected hosts, or restarts their host agent, on a
    * background thread.
    * 
    * @return true
    */
   public boolean performFinish() {
      // set runnable action to background thread
      IRunnableWithProgress op = new IRunnableWithProgress() {
         public void run(IProgressMonitor monitor) throws InvocationTargetException,
                         InterruptedException 
         {
            // Reboot takes precedence, and restart hosts are read only when no reboot host is
            // ticked. For example, two reboot hosts and one restart host lead to a reboot of both
            // and no restart; with nothing ticked, no action runs.
            int actionMode = InstallProgressPage.REQUIRE_NONE;
            IHost [] hosts = summaryPage.getRebootSelectedHosts();
            
            if (hosts.length > 0) {
               actionMode = InstallProgressPage.REQUIRE_REBOOT_TARGET;
            } else {
               hosts = summaryPage.getRestartSelectedHosts();
               if (hosts.length > 0) {
                  actionMode = InstallProgressPage.REQUIRE_RESTART_AGENT;
               }
            }
            
            if (actionMode != InstallProgressPage.REQUIRE_NONE) {
               // One unit of work per host, each passed on through a one-unit SubProgressMonitor.
               monitor.beginTask("", hosts.length);
               // Keeps only the first exception so that a failing host does not stop the loop.
               // With hosts 1 and 3 failing and host 2 succeeding, all three are tried and host
               // 1's exception is rethrown, wrapped, after the loop.
               Exception failure = null;
               for (int i=0; i<hosts.length; i++) {
                  try {
                     if (actionMode == InstallProgressPage.REQUIRE_REBOOT_TARGET) {
                        rebootSystem(hosts[i], new SubProgressMonitor(monitor, 1));
                     } else if (actionMode == InstallProgressPage.REQUIRE_RESTART_AGENT) {
                        restartAgent(hosts[i], new SubProgressMonitor(monitor, 1));
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     if (failure == null) {
                        failure = e;
                     }
                  }
               }
               monitor.done();
               if (failure != null) {
                  throw new InvocationTargetException(failure);
               }
            }
         }
      };

      // Runs forked and not cancelable; any exception, including the wrapped first failure, is
      // caught here and its cause shown in an error dialog.
      try {
         // run the action on background thread
         getContainer().run(true, false, op);
      } catch (Exception e) {
         e.printStackTrace();
         Throwable cause = (e instanceof InvocationTargetException)
               ? ((InvocationTargetException) e).getCause() : e;
         MessageDialog.openError(getShell(), "Install Wizard",
               "The action failed: " + String.valueOf(cause));
      }

      // Returns true even after a failure, so the wizard closes once the dialog is dismissed.
      return true;
   }

   public void addPages() {
      mainPage = new InstallMainPage("", "Selection Page", null);
      progressPage = new InstallProgressPage("", "Installation Page", null);
      summaryPage = new InstallSummaryPage("", "Summary Page", null);
      addPage(mainPage);
      addPage(progressPage);
      addPage(summaryPage);
      
      // Help is attached only if a shell already exists when the pages are added.
      if (getShell() != null) {
         String contextId = VIDERSEPlugin.getDefault().getHelpPluginId()
                     + "." + CONTEXT_HELP_ID;
         PlatformUI.getWorkbench().getHelpSystem().setHelp(getShell(), contextId);
      }

   }
   
   /**
    * Finish is only allowed on the summary page.
    */
   @Override
   public boolean canFinish() {
      if (getContainer().getCurrentPage() == summaryPage &&
        summaryPage. isPageComplete()) {
         return true;
      } else {
         return false;
      }
  }

   public void init(IWorkbench workbench, IStructuredSelection selection) {
      // Only the first selected element is considered; anything that is neither a host nor a
      // workspace file leaves both init fields null.
      if (selection != null && ! selection.isEmpty()) {
         Object object = selection.getFirstElement();
         if (object instanceof IHost) {
            initHost = (IHost) object;
         } else if (object instanceof IFile) {
            initFile = (IFile) object;
         }
      }
   }

   public IFile getInitFile() {
      return initFile;
   }

   public IHost getInitHost() {
      return initHost;
   }

   /**
    * Get host list selected by user.
    * 
    * @return host list selected in main page
    */
   public IHost[] getSelectedHost() {
      return mainPage.getHosts();
   }

   public String getPackageFile() {
      return mainPage.getPackageFile();
   }

   public InstallProgressPage.InstallReport[] getReports() {
      return progressPage.getReports();
   }

   private void rebootSystem(IHost host, IProgressMonitor monitor) throws Exception {
      monitor.beginTask("Rebooting "+host.getAliasName(), 100);

      // A failed reboot comes back as an error status, thrown here so performFinish reports it.
      IStatus status = ESXUtil.reboot(host, monitor);
      if (!status.isOK()) {
         throw new CoreException(status);
      }
   }

   /**
    * Connects the file subsystem first if it is down, then picks the restart command by
    * RSEHelper.isVisor; the trailing & runs it in the background of the remote shell.
    */
   private void restartAgent(IHost host, IProgressMonitor monitor) throws Exception {
      monitor.beginTask("Restarting Host Agent on "+host.getAliasName(), 100);
      try {
         IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
         if (!fss.isConnected()) {
            fss.connect(monitor, false);
         }
         
         RemoteProcess proc;
         if (RSEHelper.isVisor(host)) {
            proc = new RemoteProcess(host, "/sbin/services.sh restart &");
         } else {
            proc = new RemoteProcess(host, "service mgmt-vmware restart &");
         }

         // SequenceInputStream yields all of stdout and then stderr, and both are read to the end
         // before waitFor.
         InputStream is = new SequenceInputStream(proc.getInputStream(), proc.getErrorStream());
         BufferedReader br = new BufferedReader(new InputStreamReader(is));

         // drain the command output
         while (br.readLine() != null) {
         }

         // Blocks until the remote command ends; its return value is not used, so only a thrown
         // exception counts as a failure in performFinish.
         proc.waitFor();
      } finally {
         // In finally so the host's sub-monitor is closed even when connecting or reading throws.
         monitor.done();
      }
   }
}
