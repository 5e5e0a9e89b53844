/*
 * Scans the ProjectManagerService extension point once, when the singleton is first used, and
 * instantiates every contributed class. Contributions implementing IProjectManager with a
 * parseable version are all collected, and the one with the highest version becomes the primary
 * manager returned to callers. Bad contributions are logged and skipped, so construction itself
 * does not fail on them.
 */
package com.vmware.vide.project.service.api;

import com.vmware.vide.project.service.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public enum ProjectService {
	INSTANCE;

	private final ILog logger = Activator.getDefault().getLog();

	/*
	 * All managers of the extension point. 
	 */
	List<IProjectManager> projectManagers = new ArrayList<IProjectManager>();

	/*
	 * The primary project manager to be used. 
	 */
	private IProjectManager projectManager = null;

	private String version = Integer.toString(Integer.MIN_VALUE);

	ProjectService() {
		final IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint("com.vmware.vide.project.service.ProjectManagerService");
		if(extensionPoint != null)
		{
			for (IExtension extension : extensionPoint.getExtensions()) {
				for (IConfigurationElement config : extension.getConfigurationElements()) {
					String msg = null;
					String extensionID = null;
					try {
						// Instantiate the contributed class
						Object extensionImpl = config.createExecutableExtension("class");
						if (extensionImpl instanceof IProjectManager) {
							final String versionString = config.getAttribute("version");
							extensionID = extension.getUniqueIdentifier();
							extensionID = extensionID == null ? "Unknown extension" : extensionID;
							// A contribution without a version is logged and kept out of both the
							// list and the primary selection.
							if (versionString == null) {
								msg = String.format("The version is not specified by [%s].", extensionID);
								logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project.service", msg));
							}
							else {
								final int version = Integer.parseInt(versionString);
								// The comparison is strict, so ties keep the earlier contribution:
								// versions 2, 5, 5 select the first 5.
								if (version > Integer.parseInt(this.version)) {
									this.version = versionString;
									this.projectManager = (IProjectManager) extensionImpl;
								}
								// Lower-versioned managers are still recorded, so the list holds
								// every versioned contribution.
								this.projectManagers.add((IProjectManager) extensionImpl);							
							}
						}
						else {
							logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project.service", "The class does not implement IProjectManager"));
						}
					} catch (NumberFormatException e) {
						msg = String.format("Extension [%s] has bad version format.", extensionID);
						logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project.service", msg, e));
					} catch (CoreException e) {
						// Reached when createExecutableExtension cannot build the "class"
						// attribute.
						logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project.service", "No class element", e));
					}
				}
			}
		}
	}
	
	/**
	 * Returns the project manager with the highest version which extends the 
	 * "com.vmware.vide.project.service.ProjectManagerService" extension point. 
	 * 
	 * @return the project manager with the highest version number
	 */
	public IProjectManager getProjectManager() {
		if (hasProjectManager()) {
			return this.projectManager;
		}
		return null;
	}
		
	/**
	 * @return if there is any manager for the project.
	 */
	public boolean hasProjectManager() {
		return !this.projectManagers.isEmpty();
	}
}
