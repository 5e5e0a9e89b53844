/*
 * Builds the Target for an RSE host. It picks WindowsTarget when the host's system type ID is the
 * RSE Windows type, and Target otherwise. The target type comes from the manager by system type
 * ID; if none is found, only a warning is logged and the target is still built with a null type. A
 * null host, or a host without a system type, logs an error and yields null. Every target that is
 * built is also logged as an activity.
 */
package com.vmware.vide.rse.api.impl;

import com.vmware.vide.target.api.TargetType;
import com.vmware.vide.utils.net.HttpLogger;

import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.model.IHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetFactory {

   private static final Logger logger = 
      LoggerFactory.getLogger(TargetFactory.class);
   
	public static Target createTarget(
			TargetManager targetManager,
			IHost host ) {
		if (host == null) {
			logger.error("Attempt to create target for a null host");
			return null;
		}
		Target target = null; // assume not found

		// Look up the target type based on the RSE system type
		IRSESystemType systemType = host.getSystemType();
		if (systemType == null) {
			logger.error("RSE host '" + host.getName() + "' has no system type");
			return null;
		}

		String systemTypeId = systemType.getId();

		boolean isWindowsHost = "org.eclipse.rse.systemtype.windows".equals(systemTypeId);

		// Lookup the target type
		TargetType targetType = targetManager.lookupTargetTypeByRseSystemType(systemTypeId);

		if (targetType == null) {
			logger.warn("Unable to lookup TargetType for system type='"
					+ systemTypeId + "'");
		}
		
		if (isWindowsHost) {
		    target = new WindowsTarget(targetManager, targetType, host);
		} else {
		    target = new Target(targetManager, targetType, host);
		}
		
		HttpLogger.logActivity("rse", "OpenConnection", systemTypeId);
		
		return target;
	}
}
