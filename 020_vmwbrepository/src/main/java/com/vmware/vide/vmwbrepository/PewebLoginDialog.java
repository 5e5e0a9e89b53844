/*
 * Shows a modal login dialog with username and password fields, pre-filled from the values passed
 * in and optionally headed by a red message. The static openDialog methods build and open it,
 * returning the dialog on OK so the caller reads its public username and password fields, or null
 * otherwise. Those fields are copied out of the text widgets in okPressed, before the dialog
 * closes and its widgets are disposed.
 */
package com.vmware.vide.vmwbrepository;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PewebLoginDialog extends Dialog {

   private Text usernametext;
   private Text passwordtext;
   public String username;
   public String password;
   /**
    * Null leaves out the red message row above the fields.
    */
   public String message = null;

   protected PewebLoginDialog(Shell parentShell, String username, String password, String message) {
      super(parentShell);
      this.username = username;
      this.password = password;
      this.message = message;
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Login");
      shell.setDefaultButton(getButton(Dialog.OK));
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite comp = (Composite) super.createDialogArea(parent);
      // The base dialog area uses a GridLayout, so the cast holds; two columns pair each label
      // with its text field.
      GridLayout layout = (GridLayout) comp.getLayout();
      layout.numColumns = 2;
      
      if (message != null) {
         GridData gd = new GridData();
         // Spans both columns so the message sits on its own row above the label and field pairs.
         gd.horizontalSpan = 2;
         gd.grabExcessVerticalSpace = true;
         gd.heightHint = 30;
         Label label = new Label(comp, SWT.RIGHT);
         label.setText(message);
         label.setLayoutData(gd);
         label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));  
      }
      
      new Label(comp, SWT.RIGHT).setText("Username:");
      usernametext = new Text(comp, SWT.BORDER | SWT.SINGLE);
      if (username != null) {
         usernametext.setText(username);
      }
         
      GridData gd = new GridData();
      gd.widthHint = 200;
      gd.grabExcessHorizontalSpace = true;
      usernametext.setLayoutData(gd);

      new Label(comp, SWT.RIGHT).setText("Password:");
      passwordtext = new Text(comp, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
      if (password != null) {
         passwordtext.setText(password);
      }
      
      gd = new GridData();
      gd.widthHint = 200;
      gd.grabExcessHorizontalSpace = true;
      passwordtext.setLayoutData(gd);
      return comp;
   }

   @Override
   protected void okPressed() {
      // Must read the widgets first: super.okPressed closes the dialog, after which the text
      // widgets are disposed.
      saveInput();
      super.okPressed();
   }

   private void saveInput() {
      // The username is trimmed; the password is kept as typed.
      username = usernametext != null ? usernametext.getText().trim() : null;
      password = passwordtext != null ? passwordtext.getText() : null;
   }
   
   /**
    * Parents the dialog on the shell that is active on the default display.
    */
   public static PewebLoginDialog openDialog(String username, String password, String message) {
      return openDialog(Display.getDefault().getActiveShell(), username, password, message);
   }

   public static PewebLoginDialog openDialog(Shell shell, String username, String password, String message) {
      final PewebLoginDialog dialog = new PewebLoginDialog(shell, username, password, message);
      // open blocks until the dialog closes; only an OK close returns the dialog, and any other
      // return code gives null.
      if (dialog.open() == Window.OK) {
         return dialog;
      }
      return null;
   }

}
