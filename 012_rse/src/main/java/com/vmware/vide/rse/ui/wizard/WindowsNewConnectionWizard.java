/*
 * Works like the parent connection wizard but defaults the user name to Administrator. After the
 * parent has set the first connector, it also applies the user name and password to the host's
 * first UserCredentialsConnectorService.
 */
package com.vmware.vide.rse.ui.wizard;

import com.vmware.vide.rse.connector.UserCredentialsConnectorService;

import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;

public class WindowsNewConnectionWizard extends VCNewConnectionWizard {
	@Override
	protected ESXNewConnectionWizardMainPage createMainPage(IRSESystemType systemType) {
		// The parent returns the same cached page on each call, so the default is reapplied to
		// that one page.
		ESXNewConnectionWizardMainPage page = super.createMainPage(systemType);
		page.setDefaultUserName("Administrator");
		return page;
	}

	@Override
	public boolean performFinish() {
		String password = esxMainPage.getPassword();

		boolean ok = super.performFinish();
		if (ok == true) {
			IConnectorService userCredential = null;
			IHost host = getCreatedHost();
			IConnectorService[] connectors = host.getConnectorServices();
			for (IConnectorService connector : connectors) {
				if (connector instanceof UserCredentialsConnectorService) {
					userCredential = connector;
					break;
				}
			}

			// A host without such a connector keeps only what the parent already set.
			if (userCredential == null) {
				return ok;
			}

			String userId = esxMainPage.getUserName();
			if (userId != null && userId.length() != 0) {
				userCredential.setUserId(userId);
				// As in the parent, an empty password leaves only the user id stored.
				if (password == null || password.length() == 0) {
					return ok;
				}
				if (esxMainPage.isSavePasswordChecked()) {
					userCredential.setPassword(userId, password, true, true);
				} else {
					userCredential.setPassword(userId, password, false, true);
				}
			}
		}
		return ok;
	}
}
