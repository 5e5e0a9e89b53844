/*
 * Background job that requests each configured server URL and clears a shared connected flag if
 * any request reports a problem, plus dialog helpers used once that flag is false. LoginDialog
 * schedules the job on construction and reads getConnected in open. reportNotConnected then
 * centres the given shell, shows an error, and opens a troubleshooting page in the page editor.
 */
package com.vmware.vide.dashboard;

import com.vmware.vide.utils.net.NetworkHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/*
 * Background job that checks whether the servers needed by the workbench can be reached.
 */

public class NetworkChecker extends Job {
    /**
     * Starts true and is only ever set to false; a run that finds every URL reachable does not
     * reset it.
     */
    private boolean connected = true;

    // The hosts (host[:port]) may be set by system properties, e.g. to a local test server.
    private static final List<String> URLS_TO_TEST = Arrays.asList(
        "http://" + System.getProperty("com.vmware.vide.dashboard.portalHost", "portal.example") + "/cva_results/cert_result_upload.php",
        "https://" + System.getProperty("com.vmware.vide.dashboard.repositoryHost", "repo.example") + "/api"
    );

    /**
     * Static, so the plugin's Activator must already be available when this class is loaded.
     */
    private static ILog logger = Activator.getDefault().getLog();

    public NetworkChecker() {
        super("Check Network Connections");
    }

    /**
     * Returns one entry per URL in list order, with null meaning that URL passed; the checks run
     * one after another.
     */
    private List<Exception> checkAllNetworkConnections() {
        List<Exception> problems = new ArrayList<Exception>();

        for (String url : URLS_TO_TEST) {
            Exception problem = NetworkHelper.checkURL(url);
            problems.add(problem);
        }

        return problems;
    }

    public void reportNotConnected(Shell shell) {
        Point centerLocation = getCenterLocation(shell);
        shell.setLocation(centerLocation);
        MessageDialog.openError(
                shell,
                "Connection to VMware servers failed",
                "VMware Workbench could not establish the server " +
                "connection required to successfully complete this action. " +
                "Please click \"OK\", and read the " +
                "\"Troubleshooting Connection Issues\" tab for instructions " +
                "on how to solve this problem.");
        // Runs only after the modal error dialog has been dismissed.
        openConnectionHelpPage(shell);
    }

    /**
     * Turns a resource path inside this bundle into a local File through FileLocator; returns null
     * when it cannot be resolved, does not exist, or an IOException occurs, the last case being
     * logged.
     */
    private File getResourceFile(String filePath) {
        try {
            @SuppressWarnings( "deprecation" )
            URL path = FileLocator.toFileURL(this.getClass().getResource(filePath));
            if ((path == null) || (path.getFile() == null)) {
                return null;
            }

            File scriptfile = new File(path.getFile());
            if (!scriptfile.exists()) {
                return null;
            }
            return scriptfile;
        } catch (IOException e) {
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.dashboard", "Cannot get resource file", e));
        }

        return null;
    }

    /**
     * Opens the page editor, passes it the editor that was active before, then loads the bundled
     * troubleshooting HTML; a PartInitException shows an error dialog and is logged.
     */
    public void openConnectionHelpPage(Shell shell) {
        try {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            IWorkbenchPage page = window.getActivePage();
            IEditorPart editor = page.getActiveEditor();
            IEditorInput input = new PortalEditorInput();
            VMWBPageEditor vmwbEditor = (VMWBPageEditor)page.openEditor( input, "com.vmware.vide.dashboard.vmwbpageeditor");
            vmwbEditor.setOldEditor(editor);
            File file = getResourceFile("/resources/vmwb_connections.html");
            String filePath = file.getPath();

            vmwbEditor.show(filePath);

        } catch (PartInitException e) {
            MessageDialog.openError(
                    shell,
                    "Error",
                    "Not able to display text on troubleshooting network connections.  Press \"OK\" to continue.");

            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.dashboard", "Not able to display text on troubleshooting network connections", e));
        }
    }

    public boolean getConnected() {
        return connected;
    }

    @Override
    public IStatus run(IProgressMonitor monitor) {
        List<Exception> problems = checkAllNetworkConnections();

        // Any non-null entry marks the network as unreachable; the job always returns OK, so the
        // outcome is seen only through getConnected.
        for(Exception e : problems) {
            if (e == null) {
                ; // no problem
            }
            else {
                connected = false;
            }
        }

        return Status.OK_STATUS;
    }

    private Point getCenterPoint() {
        Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getShell();
        Rectangle shellBounds = parentShell.getBounds();
        return new Point(shellBounds.x + (shellBounds.width / 2), shellBounds.y
            + (shellBounds.height / 2));
    }

    /**
     * Example: a window at (100,50) of 1000 by 800 has its centre at (600,450); a 400 by 200 shell
     * is then placed at (400,350).
     */
    private Point getCenterLocation(Shell shell) {
        Point shellSize = shell.getSize();
        Point shellCenter = getCenterPoint();
        return new Point(shellCenter.x - (shellSize.x / 2), shellCenter.y
            - (shellSize.y / 2));
    }
}
