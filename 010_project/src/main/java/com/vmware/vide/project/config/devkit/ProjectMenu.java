/*
 * Turns one menu node of the kit configuration into a title, a list of nature ids, resources and
 * commands, with the commands sorted by sequence. isValid checks only that the node is complete,
 * and isRunnable checks each command and resource against a project. execute first calls
 * isRunnable with creation on, on the calling thread, and then schedules one job that runs the
 * commands in order, waiting on each returned job. equals and hashCode use only the title and the
 * nature ids, so two menus that differ only in resources or commands count as the same element of
 * a set.
 */
package com.vmware.vide.project.config.devkit;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.project.config.resource.AbstractProjectResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;

/**
 * One "project.menu" item of a kit: a title, the natures of the projects it applies to, the
 * resources it needs and the commands it runs in sequence order.
 */
public class ProjectMenu {
    private final DevkitInfo parent;
    private final String title;
    private final String[] natureids;
    private final List<MenuResource> resources = new ArrayList<MenuResource>();
    private final List<MenuRunner> runners = new ArrayList<MenuRunner>();

    public ProjectMenu(DevkitInfo parent, Object config) {
        this.parent = parent;
        this.title = ConfigUtil.lookupString(config, "title");
        String natures = ConfigUtil.lookupString(config, "project_nature");
        // The regex takes in the blanks around each comma, so "a, b ,c" gives ["a","b","c"]. A
        // missing or empty value gives an empty array, and isValid then rejects the menu.
        this.natureids = (natures == null || natures.isEmpty()) ? new String[0] : natures.split("\\s*,\\s*");
        for (Object r : ConfigUtil.lookupList(config, "resource")) {
            resources.add(new MenuResource(this, r));
        }
        List<Object> cmds = ConfigUtil.lookupList(config, "runner");
        for (int i = 0; i < cmds.size(); i++) {
            runners.add(new MenuRunner(cmds.get(i), i));
        }
        // Collections.sort is stable, so commands with equal sequence keep their configuration
        // order: sequences 2,1,2 run as the second, then the first, then the third.
        Collections.sort(runners, new Comparator<MenuRunner>() {
            @Override
            public int compare(MenuRunner a, MenuRunner b) {
                return Integer.compare(a.getSequence(), b.getSequence());
            }
        });
    }

    public boolean isValid() {
        // Resources are optional, but a menu needs a title, at least one nature and at least one
        // command.
        if (title == null || title.isEmpty() || natureids.length == 0 || runners.isEmpty()) {
            return false;
        }
        for (MenuResource r : resources) {
            if (!r.isValid()) return false;
        }
        for (MenuRunner r : runners) {
            if (!r.isValid()) return false;
        }
        return true;
    }

    public String getTitle() {
        return title;
    }

    public String[] getProjectNatureIds() {
        return natureids;
    }

    /**
     * OK when every command can run for the project and every required resource is there. With
     * create set, resources that may be created are created (or asked for) first.
     */
    public MenuResource.STATUS isRunnable(IProject project, boolean create) {
        // Commands are checked before resources, so nothing is created for a menu whose commands
        // cannot run.
        for (MenuRunner r : runners) {
            if (!r.isRunnable(project)) return MenuResource.STATUS.ERROR;
        }
        for (MenuResource r : resources) {
            // With create set, every resource that can be created is created, even if it is not
            // required. The first status other than OK is returned, and the resources after it are
            // left untouched.
            if (create && r.canCreate()) {
                MenuResource.STATUS s = r.createResources(project);
                if (s != MenuResource.STATUS.OK) return s;
            } else if (r.isRequired() && !r.isAvailable(project)) {
                return MenuResource.STATUS.ERROR;
            }
        }
        return MenuResource.STATUS.OK;
    }

    public AbstractProjectResource getResource(String resourceId) {
        return parent.getResource(resourceId);
    }

    /**
     * Prepares the resources on the calling (UI) thread, then runs the commands one after the
     * other in a job, each waiting for the one before.
     */
    public Job execute(final Shell shell, final IProject project) {
        // A null return means nothing was scheduled, and callers must allow for it. Any resources
        // are created here, before the job exists.
        if (isRunnable(project, true) != MenuResource.STATUS.OK) {
            return null;
        }
        Job job = new Job(title) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                for (MenuRunner r : runners) {
                    try {
                        Job j = r.execute(shell, project);
                        // join blocks the job's worker thread until the command's own job ends,
                        // which keeps the commands strictly in sequence. A null job is not waited
                        // for.
                        if (j != null) j.join();
                    } catch (Exception e) {
                        // The first exception, including an interrupted join, ends the job with an
                        // error status, and the later commands are skipped.
                        return new Status(IStatus.ERROR, "com.vmware.vide.project", e.getMessage(), e);
                    }
                }
                return Status.OK_STATUS;
            }
        };
        job.schedule();
        return job;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProjectMenu)) return false;
        ProjectMenu m = (ProjectMenu) obj;
        // String.valueOf lets a null title compare without throwing, and two null titles are
        // equal. The nature ids are compared in order, so "a,b" and "b,a" are different menus.
        return String.valueOf(title).equals(String.valueOf(m.title)) && Arrays.equals(natureids, m.natureids);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal menus hash alike.
        return String.valueOf(title).hashCode() * 31 + Arrays.hashCode(natureids);
    }

    @Override
    public String toString() {
        return "ProjectMenu [" + title + "] natures=" + Arrays.toString(natureids)
                + " resources=" + resources.size() + " commands=" + runners.size();
    }
}
