/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.ui.view;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.rse.core.subsystems.ICredentialsPrompt;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/** Asks for user id and password in a dialog on the UI thread. */
public class PasswordPrompt implements ICredentialsPrompt {

   public boolean promptForCredentials(final IConnectorService cs, boolean reacquire) {
      if (!PlatformUI.isWorkbenchRunning()) {
         return false;
      }
      final boolean[] result = new boolean[1];
      Display display = PlatformUI.getWorkbench().getDisplay();
      Runnable r = () -> {
         PasswordDialog dialog = new PasswordDialog(display.getActiveShell(), cs);
         result[0] = dialog.open() == Dialog.OK;
      };
      if (Display.getCurrent() == display) {
         r.run();
      } else {
         display.syncExec(r);
      }
      return result[0];
   }

   private static class PasswordDialog extends Dialog {
      private final IConnectorService cs;
      private Text user;
      private Text password;
      private Button save;

      PasswordDialog(Shell shell, IConnectorService cs) {
         super(shell);
         this.cs = cs;
      }

      @Override
      protected void configureShell(Shell shell) {
         super.configureShell(shell);
         shell.setText("Enter Password");
      }

      @Override
      protected Control createDialogArea(Composite parent) {
         Composite area = (Composite) super.createDialogArea(parent);
         area.setLayout(new GridLayout(2, false));
         Label l = new Label(area, SWT.NONE);
         l.setText(cs.getName() + " - " + cs.getHost().getHostName());
         l.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
         new Label(area, SWT.NONE).setText("User ID:");
         user = new Text(area, SWT.BORDER);
         user.setLayoutData(new GridData(200, SWT.DEFAULT));
         user.setText(cs.getUserId() == null ? "" : cs.getUserId());
         new Label(area, SWT.NONE).setText("Password:");
         password = new Text(area, SWT.BORDER | SWT.PASSWORD);
         password.setLayoutData(new GridData(200, SWT.DEFAULT));
         // This stub can save only the password; the RSE password dialog also has a check box to
         // save the user ID.
         save = new Button(area, SWT.CHECK);
         save.setText("Save password");
         save.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
         password.setFocus();
         return area;
      }

      @Override
      protected void okPressed() {
         String u = user.getText().trim();
         cs.setUserId(u);
         cs.setPassword(u, password.getText(), save.getSelection(), true);
         super.okPressed();
      }
   }
}
