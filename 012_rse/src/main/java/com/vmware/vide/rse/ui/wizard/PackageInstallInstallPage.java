/*
 * Runs the esxcli install on the wizard's host and shows the command's output on the wizard's last
 * page. The Install button clears the text and runs InstallJob through the wizard container in a
 * separate thread. InstallJob builds one of three commands from the wizard's install type, package
 * file, depot, selection and option string, and uploads a local VIB file to /tmp first. It streams
 * standard output and then standard error into the text area. When the run returns, the page
 * becomes complete, and a reboot message in the output is recorded for rebootNeeded.
 */
package com.vmware.vide.rse.ui.wizard;

import com.vmware.vide.rse.api.impl.RemoteProcess;
import com.vmware.vide.rse.util.RSEHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PackageInstallInstallPage extends WizardPage {

   private Text displayText;
   /**
    * Returned by isPageComplete, so the wizard can only finish after an install run has returned.
    */
   private boolean installComplete = false;
   /**
    * Set from the output text after each run; only used together with installComplete.
    */
   private boolean needToReboot = false;  

   protected PackageInstallInstallPage(String pageName) {
      super(pageName);
      setTitle("Install Package");
      setDescription("Install a VIB package on the host");
      setPageComplete(false);  // we have no input, thus never page complete.  We
                               // finish by pressing the install button.
   }

   public void createControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);  
      composite.setLayout(new GridLayout());

      createHeader (composite);

      displayText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL 
              | SWT.WRAP | SWT.READ_ONLY);
      displayText.setLayoutData(new GridData(GridData.FILL_BOTH));

      setControl(composite);
   }

   /**
    * Completeness is decided by installComplete alone, ignoring setPageComplete.
    */
   public boolean isPageComplete() {
      return installComplete;
   }

   private void createHeader (Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout(2, false);
      layout.marginWidth = 0;
      composite.setLayout(layout);
      composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      initializeDialogUnits(composite);

      Label label = new Label(composite, SWT.NONE);
      label.setText("Click \"Install\" button to start installation");
      label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      Button button = new Button(composite, SWT.PUSH);
      GridData data = new GridData(SWT.END, 
              0, false, false);
      data.widthHint = convertHorizontalDLUsToPixels(61);
      button.setLayoutData(data);
      button.setText("&Install");
      button.addSelectionListener(new SelectionAdapter() {

         public void widgetSelected(SelectionEvent event) {
            // Clears the output of any earlier run before starting a new one.
            displayText.setText("");
            installComplete = false;

            try {
               // fork=true runs InstallJob outside the UI thread while the dialog shows progress,
               // and cancel=true enables the Cancel button; the call returns only when the job
               // ends.
               getContainer().run(true, true, new InstallJob());
               installComplete = true;
               // Reboot detection is a plain substring match on everything shown in the text area.
               needToReboot = displayText.getText().
                       contains("needs to be rebooted");

            } catch (Exception e) {
               e.printStackTrace();
            }
            // Re-checks isPageComplete so that Finish reflects the new state.
            getContainer().updateButtons();
         }
      });
   }

   /**
    * The constructor runs on the UI thread when Install is pressed and copies the host, install
    * type and package file; the depot, selection and options are read from the wizard later,
    * inside run.
    */
   private class InstallJob implements IRunnableWithProgress {

      private IHost host;
      private int type;
      private String vib;
      private PackageInstallWizard wizard;

      public InstallJob () {
         wizard = (PackageInstallWizard) getWizard();
         host = wizard.getHost();
         type = wizard.getInstallType();
         vib = wizard.getPackageFile();
      }

      public void run(IProgressMonitor monitor) throws 
      InvocationTargetException, InterruptedException {
         BufferedReader reader = null;
         try {
            monitor.beginTask("", IProgressMonitor.UNKNOWN);

            IRemoteFileSubSystem fss = 
            RemoteFileUtility.getFileSubSystem(host);
            if (!fss.isConnected()) {
               fss.connect(new NullProgressMonitor(), false);
            }
            if (monitor.isCanceled()) {
               throw new OperationCanceledException();
            }

            // Resulting commands: "esxcli software vib install --viburl 'U'", "esxcli software vib
            // install --depot 'D' --vibname 'S'" or "esxcli software profile install --depot 'D'
            // --profile 'S'", each followed by a space and the option string.
            StringBuffer command = new StringBuffer("esxcli software ");
            // A VIB install takes a single VIB from a URL or a local file. A depot install takes a
            // VIB from a depot, a profile install a profile from a depot.
            if (type == PackageInstallWizard.VIB_INSTALL) {
               try {
                  // The URL constructor is used only as a test; text without a known protocol,
                  // such as a local path, goes to upload.
                  new URL(vib);
               } catch (MalformedURLException e) {
                  // if URL is not valid, we assume it is linked to local file
                  // system, so upload it to remote.   
                  String remoteFile = upload(vib, monitor);
                  vib = "file://" + remoteFile;
               }

               command.append("vib install --viburl ");
               command.append(shellQuote(vib));
            }
            else if (type == PackageInstallWizard.DEPOT_INSTALL ||
                    type == PackageInstallWizard.PROFILE_INSTALL) {
               if (type == PackageInstallWizard.DEPOT_INSTALL) {
                  command.append("vib");
               } else {
                  command.append("profile");
               }               
               command.append(" install --depot ");
               command.append(shellQuote(wizard.getDepot()));
               if (type == PackageInstallWizard.DEPOT_INSTALL) {
                  command.append(" --vibname ");                  
               } else {
                  command.append(" --profile ");
               }
               command.append(shellQuote(wizard.getDepotSelection()));
            }
            command.append(" ");
            // The option string is added as is, unquoted, so it must already be valid shell
            // syntax.
            command.append(wizard.getOptionString());

            if (monitor.isCanceled()) {
               throw new OperationCanceledException();
            }

            RemoteProcess proc = new RemoteProcess(host, 
                    command.toString());
            // SequenceInputStream reads all of standard output before any of standard error, so
            // error text appears after the normal output.
            InputStream is = new SequenceInputStream(proc.getInputStream(), 
                    proc.getErrorStream());
            reader = new BufferedReader(new InputStreamReader(is));

            proc.run();
            String line;
            while ((line = reader.readLine()) != null) {
               final String aLine = line + "\n";
               // Each line is added to the text on the display thread, because this job runs on a
               // worker thread.
               Display.getDefault().asyncExec(new Runnable() {
                  public void run() {
                     displayText.append(aLine);
                  }
               });

               if (monitor.isCanceled()) {
                  throw new OperationCanceledException();
               }
            }

         } catch (final Exception e) {
            // Failures, including cancellation, are caught here and shown as the page error, so
            // the container's run returns normally and the Install handler still sets
            // installComplete.
            final String error = RSEHelper.getErrorMessage(e);
            Display.getDefault().asyncExec(new Runnable() {
               public void run() {
                  setErrorMessage(error);
               }
            });
         } finally {
            try {
               if (reader != null) {
                  reader.close();
               }
            } catch(IOException e) {
            }
            monitor.done();
         } 
      }      

      /**
       * Copies a local file into /tmp on the host under its own file name and returns its
       * canonical remote path; e.g. on Windows "C:\pkgs\x.vib" is split at the last '\' to "x.vib"
       * and goes to "/tmp/x.vib".
       */
      private String upload(String srcFile, IProgressMonitor monitor) throws Exception {
         IRemoteFileSubSystem fss = 
                 RemoteFileUtility.getFileSubSystem(host);

         // the package is uploaded into /tmp on the remote host
         String fileName = srcFile.substring(srcFile.
                 lastIndexOf(File.separatorChar) + 1);
         IRemoteFile dstFile = fss.getRemoteFileObject("/tmp/" + fileName, monitor);
         fss.upload(srcFile, dstFile, null, monitor);

         return dstFile.getCanonicalPath();
      }
   }

   /**
    * True only when an install run has returned and its output contained the reboot message.
    */
   public boolean rebootNeeded() {
      if (installComplete && needToReboot) {
         return true;
      }

      return false;
   }

   /**
    * Single-quotes a value for the remote shell and escapes embedded quotes as '\''; a null value
    * becomes 'null'.
    */
   private static String shellQuote(String value) {
      return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
   }
}
