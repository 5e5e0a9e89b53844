/*
 * Embeds a browser page for picking an SDK and turns clicks on update-site zip links into local
 * installs. The location listener catches matching URIs, cancels the navigation, builds a file
 * name under the temp directory and checks it with isInsideDirectory. Every other URI goes to the
 * browser's onChangingPage. downloadUrl asks for confirmation and fetches the file in a background
 * Job. It then returns to the UI thread to register the zip as a jar: repository and open the
 * install wizard.
 */
package com.vmware.vide.dashboard.peweb;

import com.vmware.vide.dashboard.DynamicBrowser;
import com.vmware.vide.dashboard.VMWBPageEditor;
import com.vmware.vide.utils.net.NetworkHelper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MyVMwareEditor extends VMWBPageEditor {
   
   
   public MyVMwareEditor() {
      super();
   }
   
   @Override
   public void createPartControl(Composite parent) {
      // A single column stacks the instruction label above the browser, which fills the rest of
      // the panel.
      Composite vpanel = new Composite(parent, SWT.NULL);
      GridLayout layout = new GridLayout();
      layout.numColumns = 1;
      vpanel.setLayout(layout);

      final Label label = new Label(vpanel, SWT.NONE);
      label.setText("  Use this page to select, download and install the desired SDK. For general browsing, please use an external browser.");   
      
      browser = new DynamicBrowser(vpanel);
      GridData gd = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL);
      browser.getBrowser().setLayoutData(gd);
      browser.setText("<html><body>Loading...</body></html>");
      browser.addLocationListener(new LocationListener(){
         @Override
         public void changing(final LocationEvent event) {
            String uri = event.location;
            // A link is caught only when the first ".zip" comes after "UpdateSite". For
            // ".../UpdateSite-1.0.zip?x=1" the indices select "UpdateSite-1.0.zip" and drop the
            // query.
            int updIndex = uri.indexOf("UpdateSite");
            int zipIndex = uri.indexOf(".zip");
            if (updIndex >= 0 && zipIndex > updIndex) {
               String tmpDir = System.getProperty("java.io.tmpdir");
               if (tmpDir == null || tmpDir.isEmpty()) {
                  tmpDir = "/tmp";
               }
               String outputFileName = tmpDir + "/" + uri.substring(updIndex, zipIndex + 4);
               // Navigation is cancelled before the name is checked, so a rejected link also
               // leaves the current page in place.
               event.doit = false;
               // A substring such as "UpdateSite/../../x.zip" normalizes to a path outside tmpDir
               // and is refused here.
               if (!isInsideDirectory(tmpDir, outputFileName)) {
                  MessageDialog.openError(null, "Error",
                                          "Invalid download file name '" + outputFileName + "'.");
                  return;
               }
               downloadUrl(uri, outputFileName);
            } else {
               browser.onChangingPage(event);
            }
         }
         
         @Override
         public void changed(LocationEvent event) {
         }
      });
   }
   
   // download the given URL contents to a file.
   protected void downloadUrl(final String url, final String fname) {
      boolean confirm = MessageDialog.openConfirm(null, "Confirm download", 
                                    "The zip file will now be downloaded to '" + fname +"'.");
      if (!confirm) {
         return;
      }
      final String jobName = "Downloading " + fname;
      Job downloader = new Job(jobName) {
         @Override
         protected IStatus run(IProgressMonitor monitor) {
               try {
                  monitor.beginTask(jobName, 100);
                  IProgressMonitor sub = new SubProgressMonitor(monitor, 100);
                  // A non-null result is error text. It is shown through asyncExec because this
                  // job runs off the UI thread, and CANCEL_STATUS skips the install steps.
                  String result = NetworkHelper.getFileFromURL(url, fname, sub);
                  if (result != null) {
                     Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                          MessageDialog.openError(null, "Error", result);
                        }
                     });
                     return Status.CANCEL_STATUS; 
                  }
               } finally {
                  // Runs on both return paths and when the download throws, so the monitor is
                  // closed in every case.
                  monitor.done();
               }
               // Reached only after a download with no error text. Example archive URI:
               // "jar:file:///tmp/UpdateSite-x.zip!/".
               Display.getDefault().asyncExec(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        String archName = "jar:" + Paths.get(fname).toUri() + "!/";
                        // The repository is added before the wizard opens on the same archive URI.
                        // A failure in either step becomes an error dialog and does not escape the
                        // runnable.
                        InstallUtils.addRepository(archName, null);
                        InstallUtils.openInstallWizard(archName, false, null);
                     } catch (Exception e) {
                        showException(e);
                     }
                  }
               });
               return Status.OK_STATUS;
           }
      };                
      downloader.schedule();
   }

   private void showException(Exception e) {
      MessageDialog.openError(null, "Error", e.getMessage());
   }   

   // check that the given file path resolves to a location below the given directory.
   private static boolean isInsideDirectory(String dir, String file) {
      try {
         // Both paths are made absolute and normalized so that ".." is resolved before the
         // comparison. Path.startsWith compares whole name elements, so "/tmpx/a.zip" is not
         // inside "/tmp". The directory itself and any unparsable path both give false.
         Path basePath = Paths.get(dir).toAbsolutePath().normalize();
         Path filePath = Paths.get(file).toAbsolutePath().normalize();
         return filePath.startsWith(basePath) && !filePath.equals(basePath);
      } catch (InvalidPathException e) {
         return false;
      }
   }
}
