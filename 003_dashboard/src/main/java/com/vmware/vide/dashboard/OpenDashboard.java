/*
 * Command handler that opens the dashboard through the shared PortalManager instance and returns
 * null as the command result.
 */
package com.vmware.vide.dashboard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class OpenDashboard extends AbstractHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
 		PortalManager mgr = PortalManager.getInstance();
 		mgr.open();
		return null;
	}

}
