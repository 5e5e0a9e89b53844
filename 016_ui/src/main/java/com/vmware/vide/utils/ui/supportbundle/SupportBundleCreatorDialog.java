/*
 * A dialog that collects a target directory and free-text issue details, then starts the support
 * bundle job. The directory starts from a stored instance preference, or the user's home if none
 * is set. On OK the dialog expands "~", creates the directory if needed and, if that fails, shows
 * an error and stays open. onGenerate stores the directory, adds a details.txt contribution unless
 * the text is still the default, and schedules SupportBundleCreationJob. When the job finishes, a
 * problem marker is created on the workspace root and the Problems view is brought up.
 */
package com.vmware.vide.utils.ui.supportbundle;

import com.vmware.vide.logging.supportbundle.ISupportBundleContribution;
import com.vmware.vide.logging.supportbundle.StringBundleContribution;
import com.vmware.vide.logging.supportbundle.SupportBundleRegistry;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog class called by the UI to provide specifics of the support bundle
 * (directory and the details of the problem at hand) prior to creating the
 * archived support bundle.
 */
public class SupportBundleCreatorDialog extends TitleAreaDialog {

   private static final Logger logger = LoggerFactory.getLogger(SupportBundleCreatorDialog.class);

   private Text txtDirectory;
   private Text txtIssuedetailstext;

   /**
    * Holds the preference or browse value until okPressed overwrites it with the trimmed, expanded
    * text field content. onGenerate uses that final value.
    */
   private String directory;
   /**
    * Set only in okPressed, with line endings normalized and surrounding whitespace trimmed.
    */
   private String details;

   /**
    * This text is pre-filled in the details box. If the trimmed details still equal it, no
    * details.txt entry is added to the bundle.
    */
   private static final String DEFAULT_DETAILS_TEXT = "TODO";
   private static final String MESSAGE =
      "Provide detail on the issue you are facing and click OK to save to a file.  The support bundle contains information helpful for VMware support.";
   
   /**
    * Create the dialog.
    * 
    * @param parentShell
    */
   public SupportBundleCreatorDialog(Shell parentShell) {
      super(parentShell);
      // No help button is shown.
      setHelpAvailable(false);
   }

   /**
    * Create contents of the dialog.
    * 
    * @param parent
    */
   @Override
   protected Control createDialogArea(Composite parent) {
      // The title-area dialog's own client area is the parent. The widgets built below are nested
      // inside it and it is returned.
      Composite area = (Composite) super.createDialogArea(parent);
      Composite container = new Composite(area, SWT.NONE);
      container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
      container.setLayout(new GridLayout(1, false));

      // directory
      Composite composite = new Composite(container, SWT.NONE);
      composite.setLayout(new GridLayout(2, false));
      GridData gd_composite = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
      gd_composite.heightHint = 67;
      gd_composite.widthHint = 581;
      composite.setLayoutData(gd_composite);

      Label lblDirectoryInWhich = new Label(composite, SWT.NONE);
      lblDirectoryInWhich.setText("Directory in which to generate support bundle");
      // The empty label fills the second column of the two-column grid, so the text field and the
      // Browse button start on the next row.
      new Label(composite, SWT.NONE);

      // The same node and key are written in onGenerate, so the last directory used is shown the
      // next time the dialog opens.
      Preferences prefs = InstanceScope.INSTANCE.getNode("com.vmware.vide.utils.ui");
      directory =
         prefs.get("SUPPORT_BUNDLE_DIR", System.getProperty("user.home"));
      txtDirectory = new Text(composite, SWT.BORDER);
      txtDirectory.setText(directory);
      GridData gd_txtDirectory = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
      gd_txtDirectory.widthHint = 433;
      txtDirectory.setLayoutData(gd_txtDirectory);

      Button btnBrowse = new Button(composite, SWT.NONE);
      btnBrowse.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            browseForDirectory();
         }
      });
      btnBrowse.setText("Browse");

      Composite composite_1 = new Composite(container, SWT.NONE);
      composite_1.setLayout(new GridLayout(1, false));
      GridData gd_composite_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
      gd_composite_1.widthHint = 584;
      gd_composite_1.heightHint = 231;
      composite_1.setLayoutData(gd_composite_1);

      Label lblDetailsOfIssue = new Label(composite_1, SWT.NONE);
      lblDetailsOfIssue.setText("Details of issue encountered (how to reproduce)");

      txtIssuedetailstext =
         new Text(composite_1,
            SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
      txtIssuedetailstext.setText(DEFAULT_DETAILS_TEXT);
      GridData gd_txtIssuedetailstext = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
      gd_txtIssuedetailstext.heightHint = 195;
      txtIssuedetailstext.setLayoutData(gd_txtIssuedetailstext);
      setTitle("VMware Workbench Support Bundle Creator");
      // Sets the informational prompt. The same prompt also replaces an earlier error after a
      // successful browse.
      resetMessage();

      return area;
   }

   /**
    * Restores the default informational message. It is called after a directory error has been
    * fixed by browsing.
    */
   private void resetMessage() {
      setMessage(MESSAGE, IMessageProvider.INFORMATION);
   }
   
   @Override
   protected void okPressed() {
      // Converting CRLF to LF before trimming keeps the comparison with the default text, and the
      // saved details, the same on every platform.
      details = txtIssuedetailstext.getText().replace("\r\n", "\n").trim();
      directory = txtDirectory.getText().trim();

      // normalize directory name
      if (directory.equals("~") || directory.startsWith("~/") || directory.startsWith("~" + File.separator)) {
         directory = System.getProperty("user.home") + directory.substring(1);
      }

      File dir = new File(directory);
      if (!dir.isDirectory()) {
         boolean sucessfullyCreated = false;
         String exceptionMessage = "";
         try {
            // mkdirs returns false on failure. An exception, such as a SecurityException, is
            // caught so that its message can be added to the error text.
            sucessfullyCreated = dir.mkdirs();
         }
         catch (Exception e) {
            exceptionMessage = e.getMessage();
         }
         if (!sucessfullyCreated) {
            setMessage("Unable to create directory '" + directory + "' " + exceptionMessage, IMessageProvider.ERROR);
            // Returning without calling super.okPressed keeps the dialog open, so the user can
            // correct the directory.
            return;
         }
      }
      // onGenerate runs before the dialog closes, but it only schedules the job, so the dialog
      // closes before the zip is written.
      onGenerate();
      super.okPressed();
   }

   /**
    * Return the initial size of the dialog.
    */
   @Override
   protected Point getInitialSize() {
      return new Point(590, 494);
   }

   protected void onGenerate() {
      // The timestamp has one-second resolution, so bundles created in different seconds get
      // different file names.
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
      String outputFileName =
         "VMware-Workbench-Support-Bundle-" + dateFormat.format(new Date()) + ".zip";
      File outputFile = new File(directory, outputFileName);
      logger.info("----------- CREATED SUPPORT BUNDLE -----------------\nbundle={}",
                  outputFile.getAbsolutePath());
      
      // put directory in preference store
      Preferences prefs = InstanceScope.INSTANCE.getNode("com.vmware.vide.utils.ui");
      // Writes the preference and flushes it at once. A failed flush is only logged and does not
      // stop the bundle from being created.
      prefs.put("SUPPORT_BUNDLE_DIR", directory);
      try {
         prefs.flush();
      } catch (BackingStoreException e) {
         logger.warn("Unable to save support bundle directory preference", e);
      }
      
      // add details.txt to contributions
      List<ISupportBundleContribution> contributions =
         SupportBundleRegistry.getInstance().getAllBundleContributions();
      // Compares against the already trimmed details, so a default text surrounded by whitespace
      // is also left out.
      if (!DEFAULT_DETAILS_TEXT.equals(details)) {
         contributions.add(new StringBundleContribution("details.txt",
                                               "users reported issue details", details));
      }
      // create the job and schedule
      SupportBundleCreationJob.DoneListener doneListener = new SupportBundleCreationJob.DoneListener() {
        // Called from the job's run method. A null errorMessage leads to an informational marker,
        // and any other value leads to an error marker.
        public void bundleCreationComplete(String fullPathToBundle, String errorMessage, Throwable e) {
           try {
              String msg; 
              int severity;
              if (errorMessage == null) {
                 msg = "Created support bundle " + fullPathToBundle;
                 severity = IMarker.SEVERITY_INFO;
              }
              else {
                 msg = errorMessage;
                 severity = IMarker.SEVERITY_ERROR;
              }
              // add marker on the workspace root
              IWorkspace workspace = ResourcesPlugin.getWorkspace(); 
              // The marker is attached to the workspace root as a low-priority problem, so it
              // appears in the Problems view without belonging to any project file.
              IMarker m = workspace.getRoot().createMarker(IMarker.PROBLEM);
              m.setAttribute(IMarker.MESSAGE, msg);
              m.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_LOW);
              m.setAttribute(IMarker.SEVERITY, severity);
              showProblemsView();
           } catch (CoreException e1) {
              // leave like this ...
           }
        }

        private void showProblemsView() {
           // The view is opened through asyncExec because this listener runs on the job's thread,
           // while workbench view operations need the UI thread.
           PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
              public void run() {
                 try {
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                          .getActivePage().showView(IPageLayout.ID_PROBLEM_VIEW);
                 } catch (Exception e) {
                    /* not much we can do here, so the exception is ignored */
                 }
              }
           });
        }
      };
      // The job name includes the file name, so it can be recognized in the progress display.
      SupportBundleCreationJob job =
         new SupportBundleCreationJob("Create support bundle " + outputFile.getName(),
                                      outputFile, contributions, doneListener);
      job.schedule();
   }

   protected void browseForDirectory() {
      DirectoryDialog dlg = new DirectoryDialog(getShell());
      dlg.setText("Directory for support bundles");
      // The chooser opens at whatever is currently typed in the directory field.
      dlg.setFilterPath(txtDirectory.getText());
      String selectedDirectory = dlg.open();
      // open() returns null when the chooser is cancelled, and in that case the field and any
      // error message stay as they were.
      if (selectedDirectory != null) {
         directory = selectedDirectory;
         txtDirectory.setText(directory);
         resetMessage();
      }
   }

}
