package com.vmware.vide.rse.util;

import com.vmware.vide.rse.connector.ResourcesConnectorService;
import com.vmware.vide.rse.connector.vIDESshConnectorServiceManager;
import com.vmware.vide.rse.subsystems.IResourcesSubSystem;
import com.vmware.vide.rse.subsystems.ResourcesSubSystem;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.core.model.PropertySet;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

public class RSEHelper {

	/**
	 * Matches case-insensitively and returns the first hit, or null. RSEUtils.getHostByName
	 * matches exactly and throws instead.
	 */
	public static IHost findHost(String hostName) {
		ISystemRegistry registry = RSECorePlugin.getTheSystemRegistry();
		IHost[] hosts = registry.getHosts();
		for (IHost host : hosts) {
			if (host.getHostName().equalsIgnoreCase(hostName)) {
				return host;
			}
		}
		return null;
	}

	/**
	 * Check whether the ESX host is Visor (ESXi) or not. This is a synchronous
	 * call that connects the resources subsystem if needed. The result is
	 * cached in the "ESX Properties" property set of the host. false will be
	 * returned if the host has no resources subsystem.
	 * @param host
	 * @return true for Visor, otherwise false.
	 * @throws Exception on any error
	 */
	public static boolean isVisor(IHost host) throws Exception {
		ResourcesSubSystem rss = getResourcesSubSystem(host);

		if (rss == null) {
			return false;
		}

		// The subsystem is connected even when a cached answer exists.
		if (!rss.isConnected()) {
			rss.connect(new NullProgressMonitor(), false);
		}

		PropertySet propertySet = (PropertySet) host.getPropertySet("ESX Properties");

		if (propertySet != null) {
			// A cached value is trusted only while the property set is not dirty.
			if (propertySet.isDirty() == false) {
				// check if property already exist
				String propValue = propertySet.getPropertyValue("visor");
				if (propValue != null) {
					return Boolean.parseBoolean(propValue);
				}
			}
		}

		ServiceInstance si = ((ResourcesConnectorService)rss.getConnectorService()).getServiceInstance();
		if (si == null) {
			throw new Exception("No ServiceInstance for " + host);
		}

		// check for Visor, we look for "esxi" or "3i" in the product name
		AboutInfo info = si.getAboutInfo();
		boolean isVisor = false;
		// The product name is matched in lower case, so "VMware ESXi" gives true.
		if (info.getName().toLowerCase().contains("esxi")
				|| info.getName().toLowerCase().contains("3i")) {
			isVisor = true;
		}

		if (propertySet == null) {
			propertySet = new PropertySet("ESX Properties");
			propertySet.addProperty("visor", isVisor?"true":"false");
			host.addPropertySet(propertySet);
		} else {
			propertySet.addProperty("visor", isVisor?"true":"false");
		}

		// Commits the property set so that later calls can answer from it.
		host.commit();
		return isVisor;
	}

	public static boolean isESX50(IHost host) throws Exception {
		String version = getESXVersion(host);
		// True for any major version 5. For example, "5.1.0" gives true and "6.0.0" gives false.
		String[] tokens = version.split("\\.");
		if("5".equals(tokens[0])){
			return true;
		}
		return false;
	}

	public static boolean isESX50OrHigher(IHost host) throws Exception {
		String version = getESXVersion(host);
		String[] tokens = version.split("\\.");
		// The major version must be numeric, or parseInt throws. For example, "6.0.0" gives 6,
		// which is true.
		if (Integer.parseInt(tokens[0]) >= 5) {
			return true;
		}
		return false;
	}

	private static String getESXVersion(IHost host) throws Exception {
		ServiceInstance si = getServiceInstance(host);
		if (si == null) {
			throw new Exception("Failed to get Service Instance");
		}
		AboutInfo info = si.getAboutInfo();
		return info.getVersion();
	}

	public static ServiceInstance getServiceInstance(IHost host)
			throws Exception {
		IConnectorService[] connectorServices = host.getConnectorServices();
		// Only the first ResourcesConnectorService is used, and it is connected if needed. Returns
		// null when the host has none.
		for (IConnectorService connectionService: connectorServices) {
			if (connectionService instanceof ResourcesConnectorService) {
				// connect the connector service first, to make sure credentials are valid
				if ( ! connectionService.isConnected()) {

					vIDESshConnectorServiceManager theManager = vIDESshConnectorServiceManager.getInstance();
					// prompt for credentials only when popups are not suppressed
					if ( ! theManager.getSuppressPopups()) {
						connectionService.acquireCredentials(false);
					} else {
						// popups are suppressed, so a stored password is required
						if ( ! connectionService.hasPassword(true)) {
							throw new Exception("No password.");
						}
					}
					connectionService.connect(new NullProgressMonitor());
				}
				ResourcesConnectorService rsc = (ResourcesConnectorService) connectionService;
				ServiceInstance si = rsc.getServiceInstance();

				return si;
			}
		}
		return null;
	}

	public static ResourcesSubSystem getResourcesSubSystem(IHost host) {
		if (host != null) {
			ISubSystem[] subSystems = host.getSubSystems();
			for (ISubSystem subSystem : subSystems) {
				if (subSystem instanceof IResourcesSubSystem) {
					return (ResourcesSubSystem)subSystem;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Precedence is level-two text, then level-one text, then the localized message, then the
	 * exception class name, so the result is never null.
	 */
	public static String getErrorMessage(Exception exp) {
		String error = null;
		if (exp instanceof SystemMessageException) {
			SystemMessageException sys = (SystemMessageException) exp;
			error = sys.getSystemMessage().getLevelTwoText();
			if (error == null) {
				error = sys.getSystemMessage().getLevelOneText();
			}
		}
		if (error == null) {
			error = exp.getLocalizedMessage();
			if (error == null) {
				error = exp.getClass().getName();
			}
		}
		return error;
	}

	public static String waitForTask(Task task) throws RuntimeFault,
			RemoteException, InterruptedException {
		// Blocks the caller until the task ends.
		return task.waitForTask();
	}

}
