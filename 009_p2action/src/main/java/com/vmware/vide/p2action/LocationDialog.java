/*
 * Asks the user for an install directory for a named package and validates it before the dialog
 * closes. The text field starts with the given default directory, and Browse replaces its text
 * with the folder picked in a directory chooser. okPressed accepts the trimmed text only if it
 * names an existing, writable directory. getResultDir returns that accepted path, or null when the
 * dialog was cancelled or never confirmed.
 */
package com.vmware.vide.p2action;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lets the user choose a writable directory to install a package into.
 */
class LocationDialog extends Dialog {

   private final String packageName;
   private final String defaultDir;
   private Text dirText;
   private String resultDir;

   protected LocationDialog(Shell parentShell, String name, String dir) {
      super(parentShell);
      this.packageName = name;
      this.defaultDir = dir;
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Installation for " + this.packageName);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite area = (Composite) super.createDialogArea(parent);
      Group group = new Group(area, SWT.NONE);
      // Six equal columns: the label takes one, the text field spans four, and the Browse button
      // takes the last.
      group.setLayout(new GridLayout(6, true));
      group.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
      group.setText("Choose a directory to install the package");

      Label label = new Label(group, SWT.NONE);
      label.setText("Directory : ");

      this.dirText = new Text(group, SWT.BORDER);
      GridData gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
      gridData.horizontalSpan = 4;
      this.dirText.setLayoutData(gridData);
      if (this.defaultDir != null) {
         this.dirText.setText(this.defaultDir);
      }
      Button browseButton = new Button(group, SWT.PUSH);
      browseButton.setText("Browse...");

      browseButton.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            DirectoryDialog dialog = new DirectoryDialog(getShell());
            String dir = dialog.open();
            // A cancelled directory chooser returns null and leaves the typed text unchanged.
            if (dir != null) {
               dirText.setText(dir);
            }
         }
      });
      return area;
   }

   @Override
   public void okPressed() {
      String dir = this.dirText.getText().trim();
      // Empty or blank input makes OK do nothing, so the dialog stays open.
      if (dir == null || dir.isEmpty()) {
         return;
      }
      File installDir = new File(dir);
      String error = null;
      // The checks run in order, so only the first failing one is shown; after the error message
      // the dialog stays open for another try.
      if (!installDir.exists()) {
         error = "The directory does not exist";
      } else if (!installDir.isDirectory()) {
         error = installDir.getName() + " is not a directory.";
      } else if (!installDir.canWrite()) {
         error = "No write permission to " + installDir.getName();
      }
      if (error != null) {
         MessageDialog.openError(getShell(), "Error", error);
         return;
      }

      // resultDir is set only here, before super.okPressed closes the dialog.
      this.resultDir = dir;
      super.okPressed();
   }

   public String getResultDir() {
      return this.resultDir;
   }
}
