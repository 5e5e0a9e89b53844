/*
 * Builds the dynamic items of a project's context menu each time the menu is filled. It takes the
 * project of the single selected resource, fetches the dynamic menus of that project's development
 * kit and adds one action for each distinct title whose menu lists a nature the project has. A
 * click does not keep the menu that was listed: it looks the menu up again by title and project,
 * and it runs that menu only if the lookup finds one.
 */
package com.vmware.vide.project.config.devkit;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.manager.ProjectManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;

/**
 * The "project.menu" items of the selected project's development kit, shown in the project's
 * context menu. An item runs the first menu with its title that can run for the project.
 */
public class ProjectMenuContributionItem extends CompoundContributionItem {

    /**
     * Returns null when there is no active window, when the selection is not a structured one with
     * exactly one element, or when that element does not adapt to a resource.
     */
    private static IProject getSelectedProject() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null) return null;
        ISelection selection = window.getSelectionService().getSelection();
        if (!(selection instanceof IStructuredSelection) || ((IStructuredSelection) selection).size() != 1) {
            return null;
        }
        IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
        return (resource == null) ? null : resource.getProject();
    }

    @Override
    protected IContributionItem[] getContributionItems() {
        final IProject project = getSelectedProject();
        List<IContributionItem> items = new ArrayList<IContributionItem>();
        // Closed projects are left out here, because IProject.hasNature throws on a project that
        // is not open.
        if (project == null || !project.isOpen() || ProjectPlugin.getConfig() == null) {
            return new IContributionItem[0];
        }
        Set<ProjectMenu> menus = ProjectPlugin.getConfig().getDynamicMenus(ProjectManager.getDevkitId(project));
        if (menus == null) {
            return new IContributionItem[0];
        }
        List<String> titles = new ArrayList<String>();
        for (ProjectMenu menu : menus) {
            // Only the first menu of each title, in the set's iteration order, makes an item. A
            // later menu with the same title is skipped even if the first one was skipped for
            // lacking a nature, because the title is recorded only after the nature test passes.
            if (titles.contains(menu.getTitle()) || !hasNature(project, menu)) continue;
            titles.add(menu.getTitle());
            final String title = menu.getTitle();
            items.add(new ActionContributionItem(new Action(title) {
                @Override
                public void run() {
                    // The title and project captured at build time select the menu when the action
                    // runs. The job that execute returns is not used.
                    ProjectMenu runnable = ProjectPlugin.getConfig().getMenuInfoOfProject(title, project);
                    if (runnable != null) {
                        runnable.execute(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project);
                    }
                }
            }));
        }
        return items.toArray(new IContributionItem[items.size()]);
    }

    /**
     * True if the project has any one of the menu's natures. A CoreException on any id returns
     * false at once, without trying the ids that remain. A menu with no natures is never shown.
     */
    private static boolean hasNature(IProject project, ProjectMenu menu) {
        for (String id : menu.getProjectNatureIds()) {
            try {
                if (project.hasNature(id)) return true;
            } catch (CoreException e) {
                return false;
            }
        }
        return false;
    }
}
