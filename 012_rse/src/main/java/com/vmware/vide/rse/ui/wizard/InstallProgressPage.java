package com.vmware.vide.rse.ui.wizard;

import com.vmware.vide.rse.RSEResources;
import com.vmware.vide.rse.api.impl.RemoteProcess;
import com.vmware.vide.rse.util.RSEHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Visor Wizard page to display installation status.
 * 
 */
public class InstallProgressPage extends WizardPage implements Listener {
   // install result
   public static final int REQUIRE_NONE = 0;
   /**
    * Values stored by InstallReport.setRequirement. getReports checks reboot before agent restart,
    * so a host in both lists reports REQUIRE_REBOOT_TARGET.
    */
   public static final int REQUIRE_REBOOT_TARGET = 1;
   public static final int REQUIRE_RESTART_AGENT = 2;
   
   private Button installButton;
   private Text displayText;
   private IHost[] hostList;
   
   // background task to run installation operation off UI thread
   class InstallJob implements IRunnableWithProgress {
      // package file name
      private final String fileName;
      // list of hosts selected
      private final IHost[] hosts;
      // indent for record displaying
      private final static String indent = "   "; // 3 space
   
      /**
       * Install modes derived from the file extension. A mode of 0 means the extension matched
       * none of them.
       */
      private static final int VIB_INSTALL = 1;
      private static final int RPM_INSTALL = 2;
      private static final int OFFLINE_BUNDLE_INSTALL = 3;

      private final int mode;
   
      public InstallJob(String name, String fileName, IHost[] hosts) {
         super();
   
         this.fileName = fileName;
         this.hosts = hosts;
         
         // The mode is fixed once per job from the package name and applies to every host in it.
         mode = checkInstallPackage(this.fileName);
      }
   
      public void run(IProgressMonitor monitor) {
         // beginTask is skipped for an empty host list, so the loop does no work and only done()
         // runs.
         if (hosts.length > 0) {
            monitor.beginTask("", hosts.length); //$NON-NLS-1$
         }
   
         for (int i=0; i<hosts.length; i++) {
            // Cancellation is only checked between hosts, so the host in progress is allowed to
            // finish.
            if (monitor.isCanceled()) {
               throw new OperationCanceledException();
            }
   
            try {
               // lastIndexOf returns -1 when there is no separator, so +1 gives 0 and the whole
               // name is shown.
               appendText("***** Installing " + fileName.substring(fileName.lastIndexOf(File.separatorChar)+1) 
                     + " on " + hosts[i].getAliasName() + " *****\n");
   
               // Each host is given one tick of the parent monitor.
               deployPackage(hosts[i], fileName, new SubProgressMonitor(monitor, 1));
   
               // A host is recorded as good only if deployPackage returned without throwing,
               // including the 80/81 cases.
               goodInstall.add(hosts[i]);
            } catch (Exception e) {
               String msg = e.getLocalizedMessage();
               // The bare exceptions thrown after appendText carry no message, so nothing further
               // is printed for them.
               if (msg != null && !msg.isEmpty()) {
                  appendText(indent + e.getLocalizedMessage());
               }
                  
               badInstall.add(hosts[i]);
            } finally {
               // Runs on both success and failure, so every host record ends with a blank line.
               appendText("\n\n");
            }
         }
         monitor.done();
      }
   
      private void deployPackage(final IHost host, final String fileName, IProgressMonitor monitor) throws Exception {
         try {
            // Progress budget of 100: 50 are reported after the upload and the rest are consumed
            // by done().
            monitor.beginTask("", 100);
               
            // Package and host mismatches are rejected before anything is uploaded.
            if (mode == RPM_INSTALL && RSEHelper.isVisor(host)) {
               appendText(indent + "RPM files cannot be installed on ESXi systems.");
               throw new Exception();
            }
            
            // This check covers offline bundles (.zip) as well as VIB files. It compares the
            // system type id exactly.
            if ( (mode == VIB_INSTALL || mode == OFFLINE_BUNDLE_INSTALL) && ! host.getSystemType().getId().equals("vide.rse.systemtype.esx") ) {
               appendText(indent + "VIB files are only supported on ESX system.");
               throw new Exception();
               
            }

            String copiedFile;
   
            // copy file
            copiedFile = remoteCopy(host, fileName, RSEResources.Remote_TMP_dir, monitor);
            // A null or empty remote path counts as a failed copy.
            if (copiedFile == null || copiedFile.isEmpty()) {
               appendText(indent + "Failed to copy " + fileName);
               throw new Exception();
            }
            if (monitor.isCanceled()) {
               throw new OperationCanceledException();
            }
            monitor.worked(50);
   
            // build and run install command; the path is quoted for the remote shell
            String quotedFile = "'" + copiedFile.replace("'", "'\\''") + "'";
            StringBuffer installCommand = new StringBuffer();
            if (mode == RPM_INSTALL) {
               installCommand.append(RSEResources.RPMCommand);
               installCommand.append(" ");
               installCommand.append(quotedFile);
            } else if (mode == VIB_INSTALL || mode == OFFLINE_BUNDLE_INSTALL) {
               // On ESX 5.0 and higher, esxcli always runs with the Visor PYTHONPATH prefix. On
               // older hosts, esxupdate gets the prefix only on Visor.
               if (RSEHelper.isESX50OrHigher(host)) {
                  installCommand.append(RSEResources.Visor_PYTHONPATH);
                  installCommand.append(";");
               
                  // NLS.bind puts the option in {0} and the uploaded remote path in {1}.
                  String command = NLS.bind(RSEResources.ESXCLICommand, getEsxcliOption(mode), quotedFile);
                  installCommand.append(command);
               } else {
                  if (RSEHelper.isVisor(host)) {
                     installCommand.append(RSEResources.Visor_PYTHONPATH);
                     installCommand.append(";");
                  }
                  String command = NLS.bind(RSEResources.ESXUPDATECommand, getEsxupdateOption(mode), quotedFile);
                  installCommand.append(command);
               }
            } else {
               // Mode 0 reaches this point after passing both checks above, so an unsupported file
               // has already been uploaded when it is rejected.
               appendText(indent + fileName + " is not supported.\n");
               throw new Exception();
            }
   
            final int[] outputStart = new int[1];
            Display.getDefault().syncExec(new Runnable() {
               public void run() {
                  outputStart[0] = displayText.getText().length();
               }
            });
            int errorCode = remoteCommand(host, installCommand.toString(), monitor);
   
            if (errorCode != 0) {
               // Only VIB installs treat exit codes 80 and 81 as success with a follow-up action.
               // Any other nonzero code, including 80/81 for offline bundles, fails the host.
               if (mode == VIB_INSTALL && (errorCode == 80 || errorCode == 81)) {
                  /* Error code 80: installed, host reboot needed.
                   * Error code 81: installed, host agent restart needed.
                   */
                  
                  if (errorCode == 80) {
                     // log for reboot
                     rebootTarget.add(host);
                  } else if (errorCode == 81) {
                     // log for restart host agent
                     restartHostd.add(host);
                  }
               } else {
                  // Empty message: the command output already appended explains the failure, and
                  // run() prints nothing more.
                  throw new Exception("");
               }
            } else {
               // On a zero exit from ESX 5.0 or higher, the need to reboot is inferred from text
               // in the display. This depends on remoteCommand echoing every output line there.
               if (RSEHelper.isESX50OrHigher(host)) {
                  /* The reboot hint in the output differs between ESX 5.0 and later versions. */
                  
                  // display UI needs to run in the Display thread
                  final String rebootMessage;
                  if (RSEHelper.isESX50(host)) {
                     // ESX 5.0
                     rebootMessage = "needs to be rebooted";
                  } else {
                     // ESX 5.1 or higher
                     rebootMessage = "Reboot Required: true";
                  }
                  // The text widget may only be read on the UI thread. syncExec blocks this job
                  // thread until the check is done.
                  Display.getDefault().syncExec(new Runnable() {
                     public void run() {
                        if (displayText.getText().substring(outputStart[0]).contains(rebootMessage)) {
                           // need to reboot host
                           rebootTarget.add(host);
                        }
                     }
                  });
               }
            }
         } finally {
            // Runs on every path so the parent's tick for this host is always consumed.
            monitor.done();
         }
      }
      
      /**
       * Copy source file to destination file.
       * 
       * @param host a host instance
       * @param srcFile source file
       * @param dstFolder destination directory
       * @param monitor a progress monitor instance
       * @return canonical path of the destination file
       * @throws Exception
       */
      private String remoteCopy(IHost host, String srcFile, String dstFolder, IProgressMonitor monitor) throws Exception {
         // Uploads the file into dstFolder and returns the remote canonical path, which is then
         // used in the install command.
         IRemoteFileSubSystem fss = null;
         
         fss = RemoteFileUtility.getFileSubSystem(host);
         // Reconnects only when disconnected. If the reconnect fails, an exception is thrown and
         // the host is marked bad.
         if (!fss.isConnected()) {
            fss.connect(monitor, false);
            if (fss.isConnected()) {
               appendText("Reconnected successfully.\n");
            } else {
               appendText("Could not reconnect.");
               throw new Exception();
            }
         }

         // Takes the name after the last local separator; dstFolder ends with the remote
         // separator.
         String fileName = srcFile.substring(srcFile.lastIndexOf(File.separatorChar) + 1);
         IRemoteFile dstFile = fss.getRemoteFileObject(dstFolder+fileName, monitor);
         fss.upload(srcFile, dstFile, null, monitor);
         
         return dstFile.getCanonicalPath();
      }
      
      /**
       * Run a command on host.
       * 
       * @param host a host instance
       * @param command command to run
       * @param monitor a progress monitor instance
       * @return exit code of the command; 0 is successful, otherwise failed
       * @throws Exception
       */
      private int remoteCommand(IHost host, String command, IProgressMonitor monitor) throws Exception {
         IRemoteFileSubSystem fss;
   
         fss = RemoteFileUtility.getFileSubSystem(host);
         // The connect result is not checked here. A failure surfaces from RemoteProcess, if at
         // all.
         if (!fss.isConnected()) {
            fss.connect(monitor, false);
         }

         
         RemoteProcess proc = new RemoteProcess(host, command);
         
         // SequenceInputStream reads stdout to its end before any stderr, so error text appears
         // after all normal output.
         InputStream is = new SequenceInputStream(proc.getInputStream(), proc.getErrorStream());
         BufferedReader br = new BufferedReader(new InputStreamReader(is));
   
         try {
            String line;
            proc.run();
            // Each line is indented and echoed to the display as it arrives.
            while((line = br.readLine()) != null) {
               appendText(indent + line + "\n");
            }

            // The exit code is read only after both streams are exhausted.
            return proc.waitFor();
         } finally {
            br.close();
         }
      }
      
      /**
       * Check whether the installation package is acceptable.
       * 
       * @param fileName file name of the installation package
       * @return VIB_INSTALL, RPM_INSTALL or OFFLINE_BUNDLE_INSTALL by file extension; otherwise 0.
       */
      private int checkInstallPackage(String fileName) {
         // Example: "tools.VIB" gives "VIB", which matches case-insensitively. A name with no '.'
         // compares the whole name and yields 0.
         String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
         int mode;

         if (extension != null) {
            if (extension.equalsIgnoreCase("rpm")) mode = RPM_INSTALL;
            else if (extension.equalsIgnoreCase("vib")) mode = VIB_INSTALL;
            else if (extension.equalsIgnoreCase("zip")) mode = OFFLINE_BUNDLE_INSTALL;  
            else mode = 0;
         } else {
            mode = 0;
         }
         
         return mode;
      }

      
      /**
       * Append text to the UI.
       * 
       * @param text text to be displayed in the UI
       */
      private void appendText(final String text) {
         // display UI needs to run in the Display thread
         Display.getDefault().syncExec(new Runnable() {
            // appendText is called from the job thread, so it blocks until the UI thread has
            // appended the text.
            public void run() {
               displayText.append(text);
            }
         });
      }
      
      /**
       * Any mode other than VIB_INSTALL gets the offline-bundle option. Callers reach this only
       * with VIB or offline-bundle mode.
       */
      private String getEsxcliOption(int mode) {
         if (mode == VIB_INSTALL) {
            return RSEResources.ESXCLI_VIB_OPTION;
         } else {
            // mode == OFFLINE_BUNDLE_INSTALL
            return RSEResources.ESXCLI_OFFLINE_BUNDLE_OPTION;
         }
      }

      private String getEsxupdateOption(int mode) {
         if (mode == VIB_INSTALL) {
            return RSEResources.ESXUPDATE_VIB_OPTION;
         } else {
            // mode == OFFLINE_BUNDLE_INSTALL
            return RSEResources.ESXUPDATE_OFFLINE_BUNDLE_OPTION;
         }
      }
   }

  /**
   * The data structure of the installation report.
   */
  class InstallReport {
    // host related to the report
    private final IHost host;
    // true if installation is successful; otherwise false
    private boolean success;
    // action requirement for target after installation
    private int requirement;
    
    /**
     * Constructor.
     * 
     * @param host host related to the report
     */
    InstallReport(IHost host) {
      // success defaults to false and requirement to 0 (REQUIRE_NONE) until they are set.
      super();
      
      this.host = host;
    }

    /**
     * Set whether the installation is successful.
     * 
     * @param success true if installation is successful; otherwise false.
     */
    public void setSuccess(boolean success) {
      this.success = success;
    }

    /**
     * Get host associated with this report.
     * 
     * @return host related to the report.
     */
    public IHost getHost() {
      return host;
    }

    /**
     * Set what type of requirement is required after installation.
     * 
     * @param action
     *            requirement after installation.
     */
    public void setRequirement(int action) {
      this.requirement = action;
    }

    /**
     * Get whether installation is successful.
     * 
     * @return True if installation is successful; otherwise false.
     */
    public boolean isSuccessful() {
      return success;
    }

    /**
     * Get requirement after installation.
     * 
     * @return requirement needed after installation.
     */
    public int getRequirement() {
      return requirement;
    }
  }

   // record install pass host
   private final List<IHost> goodInstall = new ArrayList<IHost>();
   // record install failed host
   private final List<IHost> badInstall = new ArrayList<IHost>();   
   // necessary target reboot host
   private final List<IHost> rebootTarget = new ArrayList<IHost>();
   // necessary restart target agent host
   private final List<IHost> restartHostd = new ArrayList<IHost>();

   private boolean installComplete;

   public InstallProgressPage(String pageName, String title, ImageDescriptor titleImage) {
      super(pageName, title, titleImage);
      setDescription("Installing package on given hosts");
      // Keeps Next disabled until the first install run has finished.
      installComplete = false;
   }

   @Override
   public void createControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NULL);
      composite.setLayout(new GridLayout());
      composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      // SWT page button layout
      Composite header = new Composite(composite, SWT.NULL);
      header.setLayout(new GridLayout(2, false));
      header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      Label label = new Label(header, SWT.NULL);
      label.setText("Please click on \"Install\" button to install the package on selected hosts.");
      label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      installButton = new Button(header, SWT.PUSH);
      installButton.setText("Install");
      installButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      installButton.addListener(SWT.Selection, this);

      new Label(composite, SWT.NULL);

      // Read-only output area. The install job appends to it, and the reboot check reads it.
      displayText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL);
      GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
      data.horizontalSpan = 2;
      displayText.setLayoutData(data);

      setControl(composite);
   }

   @Override
   public void handleEvent(Event event) {
      if (event.widget == installButton) {
         MessageBox userConfirmationbox = new MessageBox(getShell(), SWT.OK
            | SWT.CANCEL);
         userConfirmationbox
            .setMessage("You are about to install VIB package. \nYou cannot cancel this operation once it starts. "
               + " \nPress Ok to continue?. \n\nInstallation might take a while, please wait... ");

         userConfirmationbox.setText("VIB Installation");
         int userconfirmation = userConfirmationbox.open();
         // stop unless the user confirmed with OK
         if (userconfirmation != SWT.OK) {
            return;
         }

         // Assumes the hosting wizard is an InstallWizard.
         String filename = ((InstallWizard) getWizard()).getPackageFile();
         // Kept in a field so getReports can list hosts in this order after the run.
         hostList = ((InstallWizard) getWizard()).getSelectedHost();
         // clear display
         displayText.setText("");
         // clear report
         goodInstall.clear();
         badInstall.clear();
         rebootTarget.clear();
         restartHostd.clear();

         // The display and the lists were cleared first, because the reboot check scans the
         // display text and getReports reads the lists.
         InstallJob job = new InstallJob("Installing package...", filename, hostList);
         try {
            // fork=true runs the job off the UI thread, which is why appendText uses syncExec.
            // cancelable=true enables the dialog's cancel button.
            getContainer().run(true, true, job);
         } catch (InvocationTargetException e) {
            e.printStackTrace();
         } catch (InterruptedException e) {
            e.printStackTrace();
         } finally {
            // Set even after a failure or cancel, so Next becomes available once any run ends. It
            // is never reset to false.
            installComplete = true;
            // force update "Next" button enablement
            getWizard().getContainer().updateButtons();
         }
      }
   }
   
   @Override
   public boolean canFlipToNextPage() {
      return installComplete;
   }
   
   /**
    * Override to rebuild the summary page so it shows the latest report.
    */
   @Override
  public IWizardPage getNextPage() {
       // Each call disposes the summary page's current control and creates a new one, so the
       // summary reflects the latest reports. This requires that the summary control already
       // exists.
       IWizardPage summary = super.getNextPage();
       Control control = summary.getControl();
       control.dispose();
       Composite parent = this.getControl().getParent();
       summary.createControl(parent);
       parent.layout();
       return summary;
  }
   
   /**
    * Get installation report.
    * 
    * @return array of report, ordering is same as that of host list.
    */
   public InstallReport[] getReports() {
     List<InstallReport> list = new ArrayList<InstallReport>();
  
     // Before the first install run there are no reports.
     if (hostList == null) {
       return new InstallReport[0];
     }
     
     for (int i=0; i<hostList.length; i++) {
       InstallReport report = new InstallReport(hostList[i]);
       // A host found in neither list, such as one skipped by a cancel, keeps the default
       // success=false.
       if (goodInstall.contains(hostList[i])) {
         report.setSuccess(true);
       } else if (badInstall.contains(hostList[i])) {
         report.setSuccess(false);
       }

       // Reboot is checked before agent restart, so it takes precedence.
       if (rebootTarget.contains(hostList[i])) {
         report.setRequirement(REQUIRE_REBOOT_TARGET);
       } else if (restartHostd.contains(hostList[i])) {
         report.setRequirement(REQUIRE_RESTART_AGENT);
       } else {
         report.setRequirement(REQUIRE_NONE);
       }
       
       list.add(report);
     }

     return list.toArray(new InstallReport[list.size()]);
   }
}
