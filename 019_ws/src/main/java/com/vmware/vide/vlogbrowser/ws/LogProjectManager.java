/*
 * Ties log analyzers to projects in the Eclipse workspace. The constructor makes sure a project
 * named "Log Analysis" exists and is open. Each analyzer is keyed by a location built from the
 * project's location, a slash and the resource name. getLogFileAnalyzer creates and caches an
 * analyzer on a miss, findLogFileAnalyzer only looks one up, and remove drops one from the cache.
 * When the project name is unknown, the first two return null and remove does nothing.
 */
package com.vmware.vide.vlogbrowser.ws;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class LogProjectManager {

    protected String _location;

    /**
     * Cache of analyzers, searched linearly; getLogFileAnalyzer adds an entry only when no
     * analyzer has that location.
     */
    protected List<LogFileAnalyzer> _files = new ArrayList<LogFileAnalyzer>();

    private IWorkspaceRoot root;


    public LogProjectManager() {
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        root = ws.getRoot();

        // Create a Log Analysis Project
        final IProject project = root.getProject("Log Analysis");
        try {
            // Syncs the workspace with the file system before checking for the project.
            root.refreshLocal(IResource.DEPTH_INFINITE, null);
            if (!project.exists())
                project.create(null);

            if (!project.isOpen())
                project.open(null);
        } catch (CoreException e) {
            // Failures are only printed, and construction still completes.
            e.printStackTrace();
        }
    }

    public String getLocation() {
        return root.getLocation().toString();
    }

    /**
     * Returns a new list of the workspace's projects after a refresh; if the refresh fails, the
     * list is empty.
     */
    public List<IProject> getProjects() {
        List<IProject> out = new ArrayList<IProject>();

        try {
            root.refreshLocal(IResource.DEPTH_INFINITE, null);

            final IProject[] projects = root.getProjects();
            for (int i = 0; i < projects.length; i++)
                out.add(projects[i]);

            return out;
        } catch (CoreException e) {
            e.printStackTrace();
        }
        return out;
    }

    public LogFileAnalyzer findLogFileAnalyzer(String location) {
        for (LogFileAnalyzer f:_files) {
            // Matches the exact location string, so paths must be built the same way as in
            // getLogFileAnalyzer.
            if (f._location.equals(location))
                return f;
        }
        return null;
    }

    public LogFileAnalyzer findLogFileAnalyzer(String prjName, String resName) {
        IProject project = find(prjName);
        if (project == null)
            return null;

        String location = project.getLocation().toString() + "/" + resName;
        return findLogFileAnalyzer(location);

    }

    public LogFileAnalyzer getLogFileAnalyzer(String prjName, String resName) {
        IProject project = find(prjName);

        if (project == null)
            return null;

        String location = project.getLocation().toString() + "/" + resName;
        LogFileAnalyzer f = findLogFileAnalyzer(location);
        if (f != null)
            return f;

        f = new LogFileAnalyzer(resName, location);
        _files.add(f);
        return f;
    }

    public void remove(String prjName, String resName) {
        IProject project = find(prjName);

        if (project == null)
            return;

        String location = project.getLocation().toString() + "/" + resName;
        LogFileAnalyzer f = findLogFileAnalyzer(location);

        if (f == null)
            return;

        _files.remove(f);
    }

    public boolean delete(IProject p) {
        return false;
    }

    /**
     * Linear search by exact name. i reaches projects.length only when no name matched, so an
     * empty workspace or an unknown name returns null.
     */
    public IProject find(String name) {
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

        int i = 0;
        IProject project = null;
        while (i < projects.length) {
            project = projects[i];
            if (project.getName().equals(name))
                break;

            i++;
        }

        if (i >= projects.length)
            return null;
        return project;
    }

    public boolean rename(IProject p, String newName) {
        return false;
    }

    public IProject create(String name) {
        IProject project = null;

        return project;
    }

}
