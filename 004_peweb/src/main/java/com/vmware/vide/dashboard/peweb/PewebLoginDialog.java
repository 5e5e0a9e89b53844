/*
 * Shows a modal login dialog with username and password fields, optionally headed by a red
 * message, and returns the entered values through public fields. The constructor stores the
 * prefill values, and createDialogArea builds the two-column form from them. okPressed copies the
 * trimmed username and the password back into the same fields before the dialog closes. openDialog
 * opens the dialog and blocks until it is dismissed. It returns the instance only on OK, so a null
 * result means the user cancelled.
 */
package com.vmware.vide.dashboard.peweb;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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

/**
* Creates a simple password dialog asking for user to enter a username and
* password.
*/
public class PewebLoginDialog extends Dialog {


   private Text usernametext;
   private Text passwordtext;

   /**
    * These fields hold the prefill values until OK is pressed, then the values the user entered.
    */
   public String username;
   public String password;
   public String message = null;

   /**
    * @param parentShell
    *            shell used as parent of this dialog
    * @param username
    *            username to prefill
    * @param password
    *            password to prefill
    * @param message
    *            message shown above the fields, or null for none
    */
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
      shell.setDefaultButton(getButton(IDialogConstants.OK_ID));
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite comp = (Composite) super.createDialogArea(parent);
      // The superclass area already uses a GridLayout, so this cast holds. Two columns put each
      // caption beside its field, while the message label spans both.
      GridLayout layout = (GridLayout) comp.getLayout();
      layout.numColumns = 2;

      if (message != null) {
         GridData gd = new GridData();
         gd.horizontalSpan = 2;
         gd.grabExcessVerticalSpace = true;
         gd.heightHint = 30;
         
         Label label = new Label(comp,SWT.RIGHT);
         label.setText(message);
         label.setLayoutData(gd);
         label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));         
      }
      
      new Label(comp,SWT.RIGHT).setText("Username:");

      usernametext = new Text(comp, SWT.SINGLE | SWT.BORDER);
      usernametext.setData("name", "pewebLoginName");
      // A null prefill leaves the field empty.
      if (username != null) {
         usernametext.setText(username);
      }
      GridData gd = new GridData();
      gd.widthHint = 200;
      gd.grabExcessHorizontalSpace = true;
      usernametext.setLayoutData(gd);

      new Label(comp,SWT.RIGHT).setText("Password:");

      passwordtext = new Text(comp, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
      passwordtext.setData("name", "pewebLoginPassword");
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
      saveInput();
      // Input is saved first because super.okPressed closes the dialog and disposes the text
      // widgets.
      super.okPressed();

   }

   private void saveInput() {
      // The username is trimmed; both values are null if the fields were never created.
      username = usernametext != null ? usernametext.getText().trim() : null;
      password = passwordtext != null ? passwordtext.getText() : null;
   }

   public static PewebLoginDialog openDialog(
            String username, String password, String message) {
         // The dialog is parented on the display's active shell, which is null when no shell is
         // active.
         return openDialog(Display.getDefault().getActiveShell(), 
                           username, password, message);
   }
   
   public static PewebLoginDialog openDialog(
            Shell shell, String username,
            String password, String message) {

      PewebLoginDialog dialog =
               new PewebLoginDialog(shell, username, password, message);
      // A cancelled or closed dialog yields null, so callers must check the result before reading
      // its fields.
      if (dialog.open() == Window.OK) {
         return dialog;
      } else {
         return null;
      }
   }

}
