/*
 * Creates RSE connections through a custom main page. Once the base wizard has made the host, it
 * stores the page's user name and password on the host's first connector service.
 */
package com.vmware.vide.rse.ui.wizard;

import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.ui.wizards.newconnection.RSEDefaultNewConnectionWizard;

public class VCNewConnectionWizard extends RSEDefaultNewConnectionWizard {

	protected ESXNewConnectionWizardMainPage esxMainPage;
	
	@Override
	public void dispose() {
		super.dispose();
		esxMainPage = null;
	}

	@Override
	protected ESXNewConnectionWizardMainPage createMainPage(IRSESystemType systemType) {
		super.createMainPage(systemType);
		if (esxMainPage == null) {
			esxMainPage = new ESXNewConnectionWizardMainPage(
					this, getPageTitle(),
					"Define Connection Information");
			esxMainPage.setSystemType(systemType);
		}
		return esxMainPage;
	}

	@Override
	public boolean performFinish() {
		// The password is read before the base finish runs. An empty user name leaves the
		// connector untouched, and an empty password sets only the user id. The save checkbox
		// decides the third setPassword argument.
		String password = esxMainPage.getPassword();
		boolean ok = super.performFinish();
		if (ok == true) {
			IHost host = getCreatedHost();
			IConnectorService[] connectors = host.getConnectorServices();
			String userId = esxMainPage.getUserName();
			if (userId != null && userId.length() != 0) {
				connectors[0].setUserId(userId);
				if (password == null || password.length() == 0) {
					return ok;
				}
				if (esxMainPage.isSavePasswordChecked()) {
					connectors[0].setPassword(userId, password, true, true);
				} else {
					connectors[0].setPassword(userId, password, false, true);
				}
			}
		}
		return ok;
	}
}
