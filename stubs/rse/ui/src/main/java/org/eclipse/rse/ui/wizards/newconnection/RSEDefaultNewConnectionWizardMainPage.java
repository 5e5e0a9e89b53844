/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.wizards.newconnection;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.ui.SystemConnectionForm;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The connection page: host name, connection name (the host name unless typed) and description.
 * Its control is a one-column grid that subclasses may add to.
 */
public class RSEDefaultNewConnectionWizardMainPage extends WizardPage {
   private final SystemConnectionForm form = new SystemConnectionForm();
   private Text hostText;
   private Text nameText;
   private Text descriptionText;
   private boolean nameTyped;

   public RSEDefaultNewConnectionWizardMainPage(IWizard wizard, String title, String description) {
      super("RSEDefaultNewConnectionWizardMainPage", title, null);
      setDescription(description);
      setWizard(wizard);
      setPageComplete(false);
   }

   public SystemConnectionForm getSystemConnectionForm() {
      return form;
   }

   public void setSystemType(IRSESystemType systemType) {
      form.setSystemType(systemType);
   }

   public void createControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new GridLayout(1, false));
      Composite fields = new Composite(composite, SWT.NONE);
      fields.setLayout(new GridLayout(2, false));
      fields.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      new Label(fields, SWT.NONE).setText("System type:");
      IRSESystemType type = form.getSystemType();
      new Label(fields, SWT.NONE).setText(type == null ? "" : type.getLabel());

      new Label(fields, SWT.NONE).setText("&Host name:");
      hostText = new Text(fields, SWT.BORDER);
      hostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      new Label(fields, SWT.NONE).setText("&Connection name:");
      nameText = new Text(fields, SWT.BORDER);
      nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      new Label(fields, SWT.NONE).setText("&Description:");
      descriptionText = new Text(fields, SWT.BORDER);
      descriptionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      hostText.addModifyListener(e -> {
         if (!nameTyped) {
            nameText.setText(hostText.getText().trim());
            nameTyped = false;
         }
         validate();
      });
      nameText.addModifyListener(e -> {
         nameTyped = nameText.isFocusControl();
         validate();
      });
      setControl(composite);
   }

   private void validate() {
      String error = null;
      if (getHostName().isEmpty()) {
         error = "Enter a host name";
      } else if (getConnectionName().isEmpty()) {
         error = "Enter a connection name";
      } else if (RSECorePlugin.getTheSystemRegistry().getHost(getConnectionName()) != null) {
         error = "A connection named " + getConnectionName() + " already exists";
      }
      setErrorMessage(error);
      setPageComplete(error == null);
   }

   public String getHostName() {
      return hostText == null ? "" : hostText.getText().trim();
   }

   public String getConnectionName() {
      return nameText == null ? "" : nameText.getText().trim();
   }

   public String getConnectionDescription() {
      return descriptionText == null ? "" : descriptionText.getText().trim();
   }

   /** Fills in the host name, as a user would type it. */
   public void setHostName(String hostName) {
      hostText.setText(hostName);
   }
}
