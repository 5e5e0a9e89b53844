/*
 * Collects where the log files are: a parent folder and file name patterns, or a single bundle
 * path when the chosen format is the bundle choice. Each time the page is shown, setVisible reads
 * the format and host chosen earlier in the wizard, refills the fields only if either changed, and
 * enables the fields that fit the mode. Every edit runs updateStatus, which sets the error message
 * and whether the page is complete. The wizard reads the results through getParentDir,
 * getFilePatterns and getTGZFilepath, which in bundle mode derive the folder and file name from
 * the bundle path.
 */
package com.vmware.vide.vlogbrowser.ui.wizards;

import com.vmware.vide.vlogbrowser.core.LogBrowserPlugin;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.ui.LogBrowserUiPlugin;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The "Log Paths" page of the new log analysis wizard: where the chosen log format's files are on
 * the source host (a folder and file name patterns), or, for "[VMware Log Bundle]", the path of
 * the bundle file.
 */
public class LBNewWizardPathPage extends WizardPage {

   /**
    * Compared with the wizard's selected format name to switch the page between folder mode and
    * bundle mode.
    */
   static final String BUNDLE_CHOICE = "[VMware Log Bundle]";
   /** Prefix of the default patterns: the chosen format's own file regular expression. */
   static final String REGEX_PREFIX = "(Regular Expression: ";

   private Text txtParentDir;
   private Text txtFilePatterns;
   private Text txtTGZFilepath;
   private Button btnDirBrowse;
   private Button btnTGZBrowse;
   /** The format and host the fields were last filled for; they are kept while these stay. */
   private LogxFile filledFor;
   private String filledForHost;

   /**
    * The selection is not used.
    */
   public LBNewWizardPathPage(ISelection selection) {
      super("LogBrowserNewWizardPathPage");
      setTitle("Log Paths");
      setDescription("Where are the log files on the source host?");
      setImageDescriptor(LogBrowserUiPlugin.getImageDescriptor("/icons/wizard.png"));
   }

   @Override
   public void createControl(Composite parent) {
      Composite container = new Composite(parent, SWT.NONE);
      container.setLayout(new GridLayout(3, false));

      new Label(container, SWT.NONE).setText("&Parent directory:");
      txtParentDir = new Text(container, SWT.BORDER);
      txtParentDir.setData("name", "txtParentDir");
      txtParentDir.setToolTipText("Folder on the source host that holds the log files");
      txtParentDir.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      btnDirBrowse = new Button(container, SWT.PUSH);
      btnDirBrowse.setText("&Browse...");
      btnDirBrowse.addListener(SWT.Selection, e -> {
         DirectoryDialog dialog = new DirectoryDialog(getShell());
         dialog.setFilterPath(txtParentDir.getText());
         String dir = dialog.open();
         if (dir != null) {
            txtParentDir.setText(dir);
         }
      });

      new Label(container, SWT.NONE).setText("&File patterns:");
      txtFilePatterns = new Text(container, SWT.BORDER);
      txtFilePatterns.setData("name", "txtFilePatterns");
      txtFilePatterns.setToolTipText("Regular expressions of the log file names, separated by ';'. "
            + "Leave the default to use the log format's own patterns.");
      GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
      gd.horizontalSpan = 2;
      txtFilePatterns.setLayoutData(gd);

      new Label(container, SWT.NONE).setText("Log &bundle file:");
      txtTGZFilepath = new Text(container, SWT.BORDER);
      txtTGZFilepath.setData("name", "txtTGZFilepath");
      txtTGZFilepath.setToolTipText("Path of a .tgz or .zip log bundle on the source host");
      txtTGZFilepath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      btnTGZBrowse = new Button(container, SWT.PUSH);
      btnTGZBrowse.setText("B&rowse...");
      btnTGZBrowse.addListener(SWT.Selection, e -> {
         FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
         dialog.setFilterExtensions(new String[] { "*.tgz;*.tar.gz;*.zip", "*" });
         String file = dialog.open();
         if (file != null) {
            txtTGZFilepath.setText(file);
         }
      });

      // Added after all three fields exist, since updateStatus reads them all; text set by the
      // Browse buttons also passes through these listeners.
      txtParentDir.addModifyListener(e -> updateStatus());
      txtFilePatterns.addModifyListener(e -> updateStatus());
      txtTGZFilepath.addModifyListener(e -> updateStatus());
      setControl(container);
      // Incomplete until setVisible has filled and checked the fields.
      setPageComplete(false);
   }

   /**
    * Fills the fields from the choices of the start page each time those changed.
    */
   @Override
   public void setVisible(boolean visible) {
      if (visible) {
         LogBrowserNewWizard wizard = (LogBrowserNewWizard) getWizard();
         // The host must not be null here, since equals is called on it.
         String host = wizard.getChosenSrcHost();
         boolean bundle = isBundle();
         boolean local = host.equals(wizard.getRseLocalConnName());
         LogxFile format = wizard.getSelectedLogFormat();
         // Refills only when the format object, compared by identity, or the host changed, so the
         // user's edits survive moving back and forth between pages.
         if (format != filledFor || !host.equals(filledForHost)) {
            filledFor = format;
            filledForHost = host;
            String dir = "";
            String patterns = "";
            if (format != null) {
               dir = format.getSystemType().getDir();
               patterns = REGEX_PREFIX + format.getSystemType().getFileRegex() + ")";
            }
            // A format without its own folder falls back to the folder last used on this host.
            if (dir == null || dir.isEmpty()) {
               dir = LogBrowserPlugin.getDefault().getLogBrowserManager().getRecentHostDir(host);
            }
            txtParentDir.setText(dir == null ? "" : dir);
            txtFilePatterns.setText(patterns);
         }
         // Bundle mode enables only the bundle path; the Browse buttons open dialogs on the local
         // file system and are enabled only when the host is the wizard's local connection.
         txtParentDir.setEnabled(!bundle);
         txtFilePatterns.setEnabled(!bundle);
         txtTGZFilepath.setEnabled(bundle);
         btnDirBrowse.setEnabled(!bundle && local);
         btnTGZBrowse.setEnabled(bundle && local);
         setMessage(bundle ? "Enter the path of the log bundle on " + host + "."
               : "Enter the folder and the file name patterns of the logs on " + host + ".");
         // Revalidates on every show so the error message matches the current mode.
         updateStatus();
      }
      super.setVisible(visible);
   }

   /**
    * The standard log collection skips this page, so it needs nothing from it.
    */
   @Override
   public boolean isPageComplete() {
      // For any other format, the flag that updateStatus last set decides.
      return "[Standard Log Collection]".equals(((LogBrowserNewWizard) getWizard()).getSelectedLogFormatName())
            || super.isPageComplete();
   }

   private boolean isBundle() {
      return BUNDLE_CHOICE.equals(((LogBrowserNewWizard) getWizard()).getSelectedLogFormatName());
   }

   private void updateStatus() {
      // The first missing field sets the message; in bundle mode only the bundle path is required,
      // and a null message clears the error and completes the page.
      String message = null;
      if (isBundle()) {
         if (getTGZFilepath().isEmpty()) {
            message = "Please enter the path of the log bundle file.";
         }
      } else if (getParentDir().isEmpty()) {
         message = "Please enter the parent directory of the log files.";
      } else if (getFilePatterns().isEmpty()) {
         message = "Please enter at least one file pattern.";
      }
      setErrorMessage(message);
      setPageComplete(message == null);
   }

   /**
    * The folder(s), each ending with a separator: the listing of the files appends their names to
    * it. For a bundle, the bundle's folder.
    */
   public String getParentDir() {
      if (isBundle()) {
         // Drops everything after the last slash or backslash: "/tmp/logs/b.tgz" gives
         // "/tmp/logs/", and a path without a separator gives an empty string.
         return getTGZFilepath().replaceAll("[^/\\\\]*$", "");
      }
      // Folders are separated by '|', and a '/' is added after each one that does not already end
      // in a separator: "/var/log|/tmp/" becomes "/var/log/|/tmp/". Before createControl the
      // result is empty.
      return txtParentDir == null ? "" : txtParentDir.getText().trim().replaceAll("([^/\\\\|])(?=\\||$)", "$1/");
   }

   /**
    * The file name patterns; for a bundle, the bundle's file name.
    */
   public String getFilePatterns() {
      if (isBundle()) {
         // Keeps only what follows the last separator: "/tmp/logs/b.tgz" gives "b.tgz", and a path
         // without one is returned whole.
         return getTGZFilepath().replaceAll(".*[/\\\\]", "");
      }
      return txtFilePatterns == null ? "" : txtFilePatterns.getText().trim();
   }

   /**
    * Empty unless "[VMware Log Bundle]" was chosen.
    */
   public String getTGZFilepath() {
      // Also empty before createControl.
      return txtTGZFilepath == null || !isBundle() ? "" : txtTGZFilepath.getText().trim();
   }
}
