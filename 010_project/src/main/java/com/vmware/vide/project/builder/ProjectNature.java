package com.vmware.vide.project.builder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Runtime of the VMware project natures (com.vmware.vide.core.vnature and
 * com.vmware.vide.core.devkitnature). They only mark a project; its builders come from the
 * development kit configuration.
 */
public class ProjectNature implements IProjectNature {
	private IProject project;

	@Override
	public void configure() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
