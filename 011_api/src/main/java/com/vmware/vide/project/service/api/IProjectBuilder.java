package com.vmware.vide.project.service.api;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Can be implemented to provide custom build functionality for a project.
 */
public interface IProjectBuilder {
	
	/**
	 * Implementations receive the project being built and report progress through monitor.
	 */
	void build(IProject project, int kind, IResourceDelta delta, IProgressMonitor monitor);
}
