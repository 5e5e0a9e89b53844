/*
 * Acts as an Eclipse incremental builder that forwards each build request to the IProjectBuilder
 * objects contributed through this plug-in's "projectbuilder" extension point. Each contributor
 * receives the project, the build kind, the project's resource delta and the monitor. Contributors
 * are created in the order the registry lists them.
 */
package com.vmware.vide.project.builder;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.service.api.IProjectBuilder;

import java.util.ArrayList;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

/*
 * Register the ProjectBuilder to build the project and
 * register the extension point to call all 'IProjectBuilder' implementations
 */
public class ProjectBuilder extends IncrementalProjectBuilder {
	public static final String BUILDER_ID = "com.vmware.vide.core.videbuilder";
	private static final String EXTPOINT_PROJECTBUILDER = "projectbuilder";
	/**
	 * Shared by all instances; each new ProjectBuilder replaces it with freshly created
	 * contributors.
	 */
	private static ArrayList<IProjectBuilder> projectbuilders =
			new ArrayList<IProjectBuilder>();
	
	public ProjectBuilder() {
		projectbuilders = findProjectBuilders();
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
			throws CoreException {
		// Contributors run in list order; an exception from one stops those after it and
		// propagates out of build.
		for (int i = 0; i < projectbuilders.size(); i++) {
			projectbuilders.get(i).build(this.getProject(),
					kind, this.getDelta(this.getProject()), monitor);
		}
		
		// Returning null names no other projects whose deltas this builder wants on later builds.
		return null;
	}

	private ArrayList<IProjectBuilder> findProjectBuilders() {
		ArrayList<IProjectBuilder> builders = new ArrayList<IProjectBuilder>();
		
		try {
			IExtensionPoint extension =
					Platform.getExtensionRegistry().getExtensionPoint(
							ProjectPlugin.PLUGIN_ID, EXTPOINT_PROJECTBUILDER);
			if (extension != null) {
				for (IExtension e : extension.getExtensions()) {
					for (IConfigurationElement ce : e.getConfigurationElements()) {
						// Each configuration element needs a "class" attribute naming an
						// IProjectBuilder. If creating or casting any one fails, it and every
						// element after it are dropped, and those already added are kept.
						IProjectBuilder builder =
								(IProjectBuilder) ce.createExecutableExtension("class");
						builders.add(builder);
					}
				}
			}
			return builders;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return builders;
	}
}
