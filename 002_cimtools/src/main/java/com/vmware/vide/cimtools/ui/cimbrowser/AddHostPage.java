/*
 * Builds the wizard page that gathers connection settings for a CIM host: a target from the target
 * manager, plus namespace, protocol, port and SSL protocol. Modify listeners on the combos update
 * the shared host and port fields and call setPageComplete(isPageComplete()). That check validates
 * port, namespace and protocol in order and requires a resolved host. TargetManagerListener keeps
 * the host list in step with target manager events and is unregistered in dispose.
 * getSelectedCIMHost packages the current values into a CIMHost, and the chosen SSL protocol is
 * remembered in the plugin's dialog settings.
 */
package com.vmware.vide.cimtools.ui.cimbrowser;

import com.vmware.vide.cimtools.CIMToolsPlugin;
import com.vmware.vide.cimtools.core.cimbrowser.CIMBrowserEngine;
import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetChangedEvent;
import com.vmware.vide.target.api.ITargetListener;
import com.vmware.vide.target.api.ITargetManagerInitListener;
import com.vmware.vide.target.api.TargetManagerPlugin;

import java.io.IOException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rse.ui.wizards.newconnection.RSEMainNewConnectionWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * UI of page to select Host
 */
public class AddHostPage extends WizardPage {
   private static final ILog logger =
         CIMToolsPlugin.getDefault().getLog();

   private static final String WIZARDPAGE_TITLE = "Add Host";
   private static final String WIZARDPAGE_DESCRIPTION = "Select a Host to add";
   private static final String LABEL_HOST = "CIM Host";
   private static final String LABEL_NAMESPACE = "CIM Namespace";
   private static final String LABEL_PROTOCOL = "Protocol";
   private static final String LABEL_PORT = "Port";

   // Context Help ID
   private static final String CONTEXT_HELP_CONTENTS_ID = "context-cimbrowserwizard-addhostpage";

   // Tips
   private static final String MSG_INVALID_PORT = "Invalid port information";
   private static final String MSG_NEED_NAMESPACE = "namespace is required";
   private static final String MSG_NEED_PROTOCOL = "protocol is required";
   private static final String MSG_SAME_HOSTNAME =
         "The same host already exists in the CIM Class Browser";

   // CIM Namespaces
   private static final String NAMESPACE_CIMV2 = "root/cimv2";
   private static final String NAMESPACE_INTEROP = "root/interop";

   // Protocols
   private static final String PROTOCOL_HTTPS = "https";
   private static final String PROTOCOL_HTTP = "http";

   // Ports
   private static final String PORT_DEF_HTTPS = "5989";
   private static final String PORT_DEF_HTTP = "5988";

   private static final String[] DEF_NAMESPACES = { NAMESPACE_CIMV2, NAMESPACE_INTEROP };
   private static final String[] DEF_PROTOCOLS = { PROTOCOL_HTTPS, PROTOCOL_HTTP };
   /**
    * DEF_PORTS lines up with DEF_PROTOCOLS, so index 0 pairs https with 5989. The protocol
    * listener uses the named constants rather than these indices.
    */
   private static final String[] DEF_PORTS = { PORT_DEF_HTTPS, PORT_DEF_HTTP };

   private static final String LABEL_SSL_PROTOCOL = "SSL Protocol";

   /**
    * Fallback list, used only when the supported protocols cannot be read from the default SSL
    * socket factory.
    */
   private static final String[] DEF_SSL_PROTOCOLS = { "SSL" };
   // Section name of AddHostDialogSettings stored in the dialog settings file.
   private static final String ADD_HOST_DIALOG_SECTION = "cimtools.add.host";
   // Key name of the last selected SSL protocol.
   private static final String KEY_LAST_SSL_PROTOCOL = "last.ssl.protocol";
   // SSL/TLS is preferred by default.
   private static final String DEFAULT_SSL_PROTOCOL = "TLSv1.2";

   private Combo hostcombo;
   private Combo protocolcombo;
   private Combo portcombo;

   private Combo namespacecombo;
   private Combo sslProtocolCombo;

   // RSE
   private ITarget host;
   /**
    * Last parsed port. It is -1 when the text is not an integer, and 0 until the port combo first
    * reports a modification.
    */
   private int port;
   /**
    * Registered with the target manager in createUI and kept here so dispose can unregister it.
    */
   private TargetManagerListener targetlistener;

   protected AddHostPage() {
      super(WIZARDPAGE_TITLE);
      setTitle(WIZARDPAGE_TITLE);
      setDescription(WIZARDPAGE_DESCRIPTION);
   }

   public void createControl(Composite parent) {

      // Create a composite for the panel
      Composite workcomposite = new Composite(parent, SWT.NONE);
      setControl(workcomposite);

      // Layout for composite
      workcomposite.setLayout(new GridLayout());
      workcomposite.setLayoutData(new GridData(GridData.FILL_BOTH));

      // Create UIs
      createUI(workcomposite);

      // Context help
      if (getShell() != null) {
         PlatformUI.getWorkbench().getHelpSystem().setHelp(
               getShell(), "com.vmware.vide.cimtools.help." + CONTEXT_HELP_CONTENTS_ID);
      }
   }

   //
   // Overrides
   //
   @Override
   public boolean isPageComplete() {
      // Each failed check sets its own error message, and the message is cleared only when all
      // three pass. A non-null host is still required after that. So after a duplicate-host
      // rejection, a later edit to another field clears that message while the page stays
      // incomplete.
      if (port == -1) {
         setErrorMessage(MSG_INVALID_PORT);
         return false;
      } else if (namespacecombo.getText().isEmpty()) {
         setErrorMessage(MSG_NEED_NAMESPACE);
         return false;
      } else if (protocolcombo.getText().isEmpty()) {
         setErrorMessage(MSG_NEED_PROTOCOL);
         return false;
      }
      setDescription(WIZARDPAGE_DESCRIPTION);
      setErrorMessage(null);

      if (host != null) {
         return true;
      }

      return false;
   }

   @Override
   public void dispose() {
      // Null when createControl never ran, in which case nothing was registered.
      if (targetlistener != null) {
         TargetManagerPlugin.getTheTargetManager().removeInitListener(targetlistener);
         TargetManagerPlugin.getTheTargetManager().removeTargetListener(targetlistener);
      }

      super.dispose();
   }

   public CIMHost getSelectedCIMHost() {
      // The target is looked up again from the combo text rather than taken from the host field.
      // The result is returned only if CIMHost.isValid accepts it; otherwise the caller receives
      // null.
      CIMHost host = new CIMHost(getHost(), protocolcombo.getText(),
            port, namespacecombo.getText(), sslProtocolCombo.getText());

      return host.isValid() ? host : null;
   }

   //
   // Private
   //
   private void createUI(Composite parent) {

      // Create a composite
      Composite composite = new Composite(parent, SWT.NONE);
      // Three columns: on the host row, a label, the combo and the Add Target button; on the other
      // rows the input spans two columns.
      composite.setLayout(new GridLayout(3, false));
      composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      // Label for CIM Host
      Label targetlabel = new Label(composite, SWT.PUSH);
      targetlabel.setText(LABEL_HOST);
      targetlabel.setData("name",  "HostLabel");
      targetlabel.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));

      // Combo
      hostcombo = new Combo(composite,
            SWT.READ_ONLY);
      hostcombo.setData("name",  "HostCombo");
      hostcombo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true));
      hostcombo.addModifyListener(new ModifyListener() {

         public void modifyText(ModifyEvent e) {
            String hostname = hostcombo.getText();

            // The combo is read-only, so its text changes only by user selection or by the
            // target-list rebuild, which can set it to empty.
            if (hostname == null || hostname.isEmpty()) {
               // do nothing if the hostname is not specified
               return;
            }

            // check if the same hostname exists
            if (CIMBrowserEngine.isHostExist(hostname)) {
               host = null;
               setPageComplete(false);
               setErrorMessage(MSG_SAME_HOSTNAME);
               return;
            } else {
               // set host
               host = TargetManagerPlugin.getTheTargetManager().findTarget(hostname);
            }

            // update page status
            setPageComplete(isPageComplete());
         }
      });

      // Listen to changes in the target manager
      targetlistener = new TargetManagerListener(hostcombo);
      // Registered for both initialisation phases and target changes. The combo is then filled
      // once right away, so it is populated even if the manager finished initialising earlier.
      TargetManagerPlugin.getTheTargetManager().addInitListener(targetlistener);
      TargetManagerPlugin.getTheTargetManager().addTargetListener(targetlistener);
      targetlistener.updateComboList();

      Button addhost = new Button(composite, SWT.PUSH);
      addhost.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));
      addhost.setImage(CIMToolsPlugin.getDefault().getImage("addhost.png"));
      addhost.setText("Add Target...");
      addhost.setToolTipText("Add a target system to the Remote System Explorer.");
      addhost.setData("name", "addHostButton");
      addhost.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(final SelectionEvent event) {
            openRSEDialog();
         }
      });

      // Namespace label
      Label nslabel = new Label(composite, SWT.PUSH);
      nslabel.setText(LABEL_NAMESPACE);
      nslabel.setData("name",  "NamespaceLabel");
      nslabel.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));

      // Namespace combo
      namespacecombo = new Combo(composite,
            SWT.NONE);
      namespacecombo.setData("name",  "NamespaceText");
      namespacecombo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true, 2, 1));
      namespacecombo.setItems(DEF_NAMESPACES);
      // The default is selected before the listener is added, so isPageComplete does not run while
      // protocolcombo and portcombo are still null.
      namespacecombo.select(0);
      namespacecombo.addModifyListener(new ModifyListener() {

         @Override
         public void modifyText(ModifyEvent e) {
            setPageComplete(isPageComplete());
         }
      });

      // Label for protocol combo
      Label protocollabel = new Label(composite, SWT.PUSH);
      protocollabel.setText(LABEL_PROTOCOL);
      protocollabel.setData("name",  "ProtocolLabel");
      protocollabel.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));

      // Protocol combo
      protocolcombo =
            new Combo(composite, SWT.NONE);
      protocolcombo.setData("name",  "ProtocolCombo");
      protocolcombo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true, 2, 1));
      protocolcombo.setItems(DEF_PROTOCOLS);
      // Selecting the default before adding the listener matters, because the listener writes to
      // portcombo, which is only created further down.
      protocolcombo.select(0);
      protocolcombo.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent e) {
            // Choosing a known protocol rewrites the port; for example, http sets 5988. setText
            // raises a modify event on portcombo, so port is parsed again. Any other protocol text
            // leaves the port as typed.
            if (protocolcombo.getText().equals(PROTOCOL_HTTPS)) {
               portcombo.setText(PORT_DEF_HTTPS);
            } else if (protocolcombo.getText().equals(PROTOCOL_HTTP)) {
               portcombo.setText(PORT_DEF_HTTP);
            }

            // Update the page status
            setPageComplete(isPageComplete());
         }
      });

      // Label of port combo
      Label portlabel = new Label(composite, SWT.PUSH);
      portlabel.setText(LABEL_PORT);
      portlabel.setData("name",  "PortLabel");
      portlabel.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));

      // Port combo
      portcombo = new Combo(composite,
            SWT.NONE);
      portcombo.setData("name",  "PortCombo");
      portcombo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true, 2, 1));
      portcombo.setItems(DEF_PORTS);
      portcombo.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent event) {
            try {
               // Only whether the text parses as an int is checked: "5989" gives 5989, while "" or
               // "abc" gives -1, and isPageComplete then reports an invalid port.
               port = Integer.parseInt(portcombo.getText());
            } catch (Exception e) {
               port = -1;
            }

            // Update the page status
            setPageComplete(isPageComplete());
         }
      });
      // Placed after the modify listener is attached, so any modify notification from selecting
      // the default 5989 reaches the code that sets port.
      portcombo.select(0);

      // Label of ssl protocol list
      Label label = new Label(composite, SWT.NONE);
      label.setText(LABEL_SSL_PROTOCOL);
      label.setData("name", "SslProtocol");
      label.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));

      // SSL protocol list
      Combo combo = new Combo(composite, SWT.READ_ONLY);
      combo.setData("name", "SslProtocolCombo");
      combo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true, 2, 1));
      initializeSslProtocolList(combo);
      // Only a user selection is saved; the initial choice made in initializeSslProtocolList is
      // not written back.
      combo.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            Combo c = (Combo) e.getSource();
            setLastSslProtocol(c.getText());
         }
      });
      // Assigned only at the end, so sslProtocolCombo is null until createUI finishes.
      sslProtocolCombo = combo;
   }

   /**
    * Lists the protocols supported by the default SSLSocketFactory, creating an unconnected socket
    * only to query them. On IOException it logs and falls back to DEF_SSL_PROTOCOLS. Selection
    * starts at item 0, then moves to the last saved protocol, or TLSv1.2 if none is saved,
    * provided that name is in the list. For example, a saved value the runtime no longer supports
    * leaves item 0 selected.
    */
   private void initializeSslProtocolList(Combo combo) {
      String[] protocols = DEF_SSL_PROTOCOLS;
      try {
         // Get supported SSL protocols on the system.
         SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
         protocols = socket.getSupportedProtocols();
         socket.close();
      } catch (IOException e) {
         String msg = "Failed to get the supported SSL protocol list. Set the default SSL protocols.";
         logger.log(new Status(Status.ERROR, "com.vmware.vide.cimtools", msg, e));
      }

      // Set the list to a combo box.
      combo.setItems(protocols);
      combo.select(0);

      // The protocol that has been used in the last time is set in the combo box if you choose it.
      String initialProtocol = DEFAULT_SSL_PROTOCOL;
      String lastProtocol = getLastSslProtocol();
      if (lastProtocol != null && !lastProtocol.isEmpty()) {
         initialProtocol = lastProtocol;
      }

      int index = combo.indexOf(initialProtocol);
      if (index != -1) {
         combo.select(index);
      }
   }

   private String getLastSslProtocol() {
      return getSettings().get(KEY_LAST_SSL_PROTOCOL);
   }

   private void setLastSslProtocol(String protocol) {
      getSettings().put(KEY_LAST_SSL_PROTOCOL, protocol);
   }

   /**
    * Creates the cimtools.add.host section on first use, so get and put never receive a null
    * section. get returns null for a key never saved, which initializeSslProtocolList treats as no
    * preference.
    */
   private IDialogSettings getSettings() {
      IDialogSettings settings = CIMToolsPlugin.getDefault().getDialogSettings();
      IDialogSettings section = settings.getSection(ADD_HOST_DIALOG_SECTION);
      if (section == null) {
         section = settings.addNewSection(ADD_HOST_DIALOG_SECTION);
      }

      return section;
   }

   /**
    * Empty or null text means no target is chosen and yields null without asking the target
    * manager.
    */
   private ITarget getHost() {
      String targetname = hostcombo.getText();
      if (targetname != null && !targetname.isEmpty()) {
         return TargetManagerPlugin.getTheTargetManager().findTarget(targetname);
      }

      return null;
   }

   /**
    * Opens the Remote System Explorer new-connection wizard on the active window's shell. This
    * method does not refresh hostcombo itself; a new target appears there through
    * TargetManagerListener events.
    */
   private static void openRSEDialog() {
      IWorkbench fWorkbench = PlatformUI.getWorkbench();
      RSEMainNewConnectionWizard wizard = new RSEMainNewConnectionWizard();
      wizard.init(fWorkbench, new StructuredSelection());
      WizardDialog dialog = new WizardDialog(fWorkbench
            .getActiveWorkbenchWindow().getShell(), wizard);
      dialog.create();
      dialog.open();
   }

   //
   // Classes
   //
   private class TargetManagerListener
      implements ITargetManagerInitListener,
                 ITargetListener {

      /**
       * The host combo this listener rebuilds.
       */
      private final Combo combobox;

      /**
       * Constructor
       */
      public TargetManagerListener(final Combo combobox) {
         this.combobox = combobox;
      }

      /**
       * Updates the list of the combo box
       */
      public void updateComboList() {
         // Check
         if (combobox == null || combobox.isDisposed()) {
            // Events can arrive after the page's widgets are gone; the rebuild is skipped then.
            return;
         }

         // Current selection
         String cursel = combobox.getText();

         // Remove all items
         combobox.removeAll();

         // Rebuilds the items from the current targets and restores the previous text only if a
         // target with that name still exists. For example, if the selected target was removed,
         // the combo ends up empty.
         boolean isselavailable = false;
         ITarget[] hosts = TargetManagerPlugin.getTheTargetManager().getTargets();
         for (int i=0; i<hosts.length; i++) {
            combobox.add(hosts[i].getName());

            // Check
            if (cursel != null && !cursel.isEmpty() &&
                  cursel.equals(hosts[i].getName())) {
               isselavailable = true;
            }
         }

         // Select
         combobox.setText(isselavailable ? cursel : "");
      }


      @Override
      public void phaseComplete(int phase) {
         // Callbacks from the target manager are not assumed to arrive on the UI thread. syncExec
         // runs the rebuild on the display thread, where SWT widgets must be touched, and blocks
         // the caller until it finishes.
         combobox.getDisplay().syncExec(new Runnable() {

            @Override
            public void run() {
               updateComboList();
            }
         });
      }

      /**
       * @see com.vmware.vide.target.api.ITargetListener
       */
      @Override
      public void targetChanged(ITargetChangedEvent event) {
         // Every target change, whatever its kind, triggers the same full rebuild.
         combobox.getDisplay().syncExec(new Runnable() {

            @Override
            public void run() {
               updateComboList();
            }
         });
      }
   }
}
