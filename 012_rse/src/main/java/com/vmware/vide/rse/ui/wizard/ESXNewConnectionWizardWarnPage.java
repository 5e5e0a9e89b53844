/*
 * A page of fixed tips shown after the ESX main page. One paragraph covers adding hosts to the
 * proxy bypass list, and the other covers enabling SSH and root login on the host. It has no
 * inputs and applies nothing to subsystems, so createContents only lays out labels.
 */
package com.vmware.vide.rse.ui.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.ISubSystemConfiguration;
import org.eclipse.rse.ui.wizards.AbstractSystemNewConnectionWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ESXNewConnectionWizardWarnPage
   extends AbstractSystemNewConnectionWizardPage {

   /**
    * The embedded newlines force line breaks, in addition to any wrapping that SWT.WRAP does on
    * each label.
    */
   private static final String proxyHelp =
      "If you use a proxy server and your ESX hosts are inside the proxy server, you \n"
         + "need to add your ESX hosts to the proxy bypass list. Open Eclipse preference \n"
         + "window by selecting \"Window -> Preference\" and go to \"General -> Network \n"
         + "Connections\". Add your ESX hosts to \"Proxy bypass\" list.";
   private static final String sshHelp =
      "Remote System Explorer uses the SSH protocol to communicate with ESX hosts. \n"
         + "You need to enable SSH support on the ESX machines to use the Ssh terminal \n"
         + "and the Sftp file browser. ESX classic has SSH enabled by default, but you \n"
         + "need to make sure that 'root' login is enabled. ESX visor has no SSH support \n"
         + "by default. You need to enable SSH by entering tech support mode.";

   /**
    * The subsystem configuration may be null; ESXNewConnectionWizard passes null.
    */
   public ESXNewConnectionWizardWarnPage(IWizard wizard,
      ISubSystemConfiguration parentFactory, String pageName, String pageTitle,
      String pageDescription) {
      super(wizard, parentFactory, pageName, pageTitle, pageDescription);
   }

   @Override
   public Control createContents(Composite parent) {

      // A single-column grid stacks its children in creation order: heading, text, spacer,
      // heading, text.
      Composite composite = new Composite(parent, SWT.NULL);
      composite.setLayout(new GridLayout());
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));

      Label label;
      label = new Label(composite, SWT.CENTER);
      label.setText("==================== Proxy Setup ====================");

      label = new Label(composite, SWT.WRAP);
      label.setText(proxyHelp);

      // This empty label only adds a blank row between the proxy and SSH sections.
      new Label(composite, SWT.NONE);

      label = new Label(composite, SWT.CENTER);
      label.setText("==================== SSH Setup ====================");

      label = new Label(composite, SWT.WRAP);
      label.setText(sshHelp);

      return composite;
   }

   public boolean applyValues(ISubSystem ss) {
      // There is nothing to apply for warning pages.
      return false;
   }
}
