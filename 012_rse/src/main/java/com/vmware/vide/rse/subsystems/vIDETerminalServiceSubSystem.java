/*
 * Lets a terminal subsystem reuse a password from a connected resources connector on the same host
 * before the standard password prompt runs. It also reports connect failures in a dialog instead
 * of throwing them. promptForPassword first copies any such password into this subsystem's own
 * connector. If the shared manager suppresses popups, it returns false without prompting;
 * otherwise the superclass decides whether to prompt.
 */
package com.vmware.vide.rse.subsystems;

import com.vmware.vide.rse.connector.ResourcesConnectorService;
import com.vmware.vide.rse.connector.vIDESshConnectorServiceManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.SystemSignonInformation;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.rse.services.terminals.ITerminalService;
import org.eclipse.rse.subsystems.terminals.core.TerminalServiceSubSystem;
import org.eclipse.rse.ui.messages.SystemMessageDialog;

/**
 * For password caching
 */
public class vIDETerminalServiceSubSystem extends TerminalServiceSubSystem {

   public vIDETerminalServiceSubSystem(IHost host, IConnectorService connectorService, ITerminalService hostService) {
      super(host, connectorService, hostService);
   }

   @Override
   public void connect(IProgressMonitor monitor, boolean resolveLocalHost) throws Exception {
      try {
         // A SystemMessageException from the superclass is shown to the user and swallowed, so the
         // caller sees a normal return; any other exception still propagates.
         super.connect(monitor, resolveLocalHost);
      } catch (SystemMessageException e) {
         SystemMessageDialog.displayMessage(e);
      }
   }

   @Override
   public boolean promptForPassword(boolean savePW) throws Exception {
      IConnectorService sconnector = getConnectorService();
      // The search for a reusable password only runs when hasPassword(true) reports that this
      // connector has none yet.
      if (!sconnector.hasPassword(true)) {
         IConnectorService[] cses = _host.getConnectorServices();
         // reuse the password of a connected resources connector service
         for (int i = 0; i < cses.length; i++) {
            IConnectorService cs = cses[i];
            // There is no break, so when several connected resources connectors hold a password,
            // each is set in turn and the last one in the array is the one kept.
            if (cs instanceof ResourcesConnectorService && cs.isConnected()) {
               SystemSignonInformation info = ((ResourcesConnectorService) cs).getSignonInfo();
               String password = info.getPassword();
               if (password != null) {
                  sconnector.setPassword(getUserId(), password, false, false);
               }
            }
         }
      }
      // This check comes after the reuse step, so a copied password stays set even when popups are
      // suppressed and the dialog is skipped.
      if (vIDESshConnectorServiceManager.getInstance().getSuppressPopups()) {
         // return false so that the password dialog is not displayed
         return false;
      }
      return super.promptForPassword(savePW);
   }

}
