/*
 * Runs auto deploy for a project's builder database with no console, so messages go only to
 * standard output and error.
 */
package com.vmware.vide.deploy;

import org.eclipse.core.resources.IProject;

public class AutoDeployerAfterBuild extends AutoDeployer{

	public AutoDeployerAfterBuild(IProject project) {
		super( AutoDeployOperationsDatabase.createBuilderDatabase(project));	
	}
}
