/*
 * An Eclipse incremental project builder that runs an AutoDeployerAfterBuild for a project on each
 * build request, passing on the progress monitor. It has two entry points: the platform's build,
 * which uses getProject(), and the IProjectBuilder one, which receives the project directly.
 */
package com.vmware.vide.deploy;

import com.vmware.vide.project.service.api.IProjectBuilder;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class is the project builder of Auto Deploy.
 * 
 */

public class AutoDeployIncrementalProjectBuilder extends IncrementalProjectBuilder implements
      IProjectBuilder {
   public static final String BUILDER_ID = "com.vmware.vide.deploy.autoDeployBuilder";

   @SuppressWarnings("rawtypes")
   @Override
   protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
         throws CoreException {
      // kind and args are ignored, so full, incremental and auto builds all trigger a deployment.
      AutoDeployerAfterBuild deployer = new AutoDeployerAfterBuild(getProject());
      deployer.run(monitor);
      // Returning null tells the platform this builder needs no resource deltas from other
      // projects.
      return null;
   }

   @Override
   public void build(IProject project, int kind, IResourceDelta delta, IProgressMonitor monitor) {
      AutoDeployerAfterBuild deployer = new AutoDeployerAfterBuild(project);
      deployer.run(monitor);
   }

}
