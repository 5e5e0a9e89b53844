/*
 * Main page of the ESX connection wizard. It keeps the default connection form and adds a group
 * where a user name, a password and a save-password choice can be entered ahead of time. The three
 * controls are built in createControl and read back through getUserName, getPassword and
 * isSavePasswordChecked. Before the controls exist, these return null, null and false.
 * setDefaultUserName only takes effect if it is called before createControl, because the value is
 * copied into the user field there.
 */
package com.vmware.vide.rse.ui.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.rse.core.RSEPreferencesManager;
import org.eclipse.rse.ui.widgets.InheritableEntryField;
import org.eclipse.rse.ui.wizards.newconnection.RSEDefaultNewConnectionWizardMainPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ESXNewConnectionWizardMainPage
   extends RSEDefaultNewConnectionWizardMainPage {
   private final String userIdToolTip = "Enter user ID for this machine";
   private final String passwordToolTip = "Enter password for this machine";
   private final String checkPasswordToolTip = "Save the password for this machine";

   private InheritableEntryField userText;
   private Text passText;
   private Button saveButton;
   /**
    * Local user name to put in the field when RSE preferences hold a default user ID.
    * setDefaultUserName replaces it.
    */
   private String defaultUser = "root";

   public ESXNewConnectionWizardMainPage(IWizard wizard, String title,
      String description) {
      super(wizard, title, description);
   }

   @Override
   public void createControl(Composite parent) {
      super.createControl(parent);
      // The superclass may not build its control. Without that control there is no composite to
      // add the credentials group to.
      if (!isControlCreated()) {
         return;
      }

      Composite composite = (Composite)getControl();
      {
         // Empty label that only adds vertical space between the inherited form and the
         // credentials group.
         new Label(composite, SWT.LEFT | SWT.WRAP);
      }
      {
         Group group = new Group(composite, SWT.NULL);
         group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
         group.setLayout(new GridLayout());
         group.setText("User Name and Password");

         Composite gComposite = new Composite(group, SWT.NONE);
         // Four columns: each label takes one and its field spans the other three, while the intro
         // text spans all four.
         GridLayout layout = new GridLayout(4, false);
         layout.marginHeight = 5;
         layout.marginWidth = 10;
         gComposite.setLayout(layout);
         gComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

         Label label =
            new Label(gComposite, SWT.WRAP);
         label
            .setText("Specify user name and password for the system. These "
               + "values will be used automatically when connecting to "
               + "the system. If omitted, these values will be asked "
               + "later at connection time.");
         GridData data = new GridData(GridData.FILL_HORIZONTAL);
         data.horizontalSpan = 4;
         // The 500-pixel width hint lets the wrapped label ask for a bounded width instead of its
         // full single-line width.
         data.widthHint = 500;
         label.setLayoutData(data);

         label = new Label(gComposite, SWT.LEFT);
         label.setText("&User name: ");
         label.setToolTipText(userIdToolTip);
         userText = new InheritableEntryField(gComposite, SWT.NONE);
         data = new GridData(GridData.FILL_HORIZONTAL);
         data.grabExcessHorizontalSpace = true;
         data.horizontalSpan = 3;
         userText.setLayoutData(data);
         userText.setToolTipText(userIdToolTip);

         String defaultUserId =
            RSEPreferencesManager.getDefaultUserId(getSystemConnectionForm().getSystemType());
         // If preferences give a default for this system type, that value becomes the locked
         // inherited text. The field is then switched to local mode holding defaultUser, so
         // getUserName returns the local value. For example, with inherited "admin" it returns
         // "root". With no default, the field is left unset.
         if (defaultUserId != null && defaultUserId.length() != 0) {
            userText
               .setInheritedText(defaultUserId);
            userText.setAllowEditingOfInheritedText(false);
            userText.setLocalText(defaultUser);
            userText.setLocal(true);
         }

         label = new Label(gComposite, SWT.LEFT);
         label.setText("&Password: ");
         label.setToolTipText(passwordToolTip);
         passText =
            new Text(gComposite, SWT.PASSWORD | SWT.BORDER);
         data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
         data.horizontalSpan = 3;
         passText.setLayoutData(data);
         passText.setToolTipText(passwordToolTip);

         saveButton = new Button(gComposite, SWT.LEFT | SWT.CHECK);
         saveButton.setText("&Save password");
         data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
         data.horizontalSpan = 1;
         saveButton.setLayoutData(data);
         saveButton.setToolTipText(checkPasswordToolTip);
         // Starts ticked, so isSavePasswordChecked returns true unless the user clears it.
         saveButton.setSelection(true);
      }
   }

   public void setDefaultUserName(String defaultUser) {
      this.defaultUser = defaultUser;
   }

   public String getUserName() {
      if (userText != null) {
         // Returns whichever side of the inheritable field is active, trimmed of surrounding
         // blanks.
         if (userText.isLocal()) {
            return userText.getLocalText().trim();
         } else {
            return userText.getInheritedText().trim();
         }
      } else {
         return null;
      }
   }

   public String getPassword() {
      if (passText != null) {
         // Because of the trim, leading or trailing spaces in a password are dropped.
         return passText.getText().trim();
      } else {
         return null;
      }
   }

   public boolean isSavePasswordChecked() {
      if (saveButton != null) {
         return saveButton.getSelection();
      } else {
         return false;
      }
   }
}
