/*
 * Provides an RSE service that only reports a fixed name and description; its init and uninit
 * steps do nothing.
 */
package com.vmware.vide.rse.service;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.services.IService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

public class UserCredentialsService implements IService {

	public UserCredentialsService() {
	}

	public void initService(IProgressMonitor monitor)
			throws SystemMessageException {

	}

	public void uninitService(IProgressMonitor monitor) {
	}

	/**
	 * Returns null for every adapter type, so an adapter lookup on this service gets nothing back.
	 */
	public Object getAdapter(Class adapter) {
		return null;
	}

	public String getName() {
		return "User Credentials"; //$NON-NLS-1$
	}

	public String getDescription() {
		return "User Credentials"; //$NON-NLS-1$
	}

}
