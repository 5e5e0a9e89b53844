/*
 * Installs the RPM files bundled with a p2 installable unit as a provisioning action, and removes
 * them again on undo. execute resolves the unit's rpm directory. When that directory carries an
 * RPM manifest, it runs a dependency calculation that may pull RPMs from other artifact
 * repositories and reports unmet requirements. installRPMList then runs rpm through /bin/sh once
 * per file, in list order, choosing a progress dialog or a headless run by file size. After each
 * successful install it adjusts symlinks and man configuration for one matching package family.
 * The static installedRPM list collects names during a run and is copied into the instance list
 * that undo consumes.
 */
package com.vmware.vide.p2action;

import com.vmware.vide.p2action.rpm.RPMDescriptor;
import com.vmware.vide.p2action.rpm.RPMInstallActionDependency;
import com.vmware.vide.p2action.rpm.RPMUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class InstallRPMAction extends ProvisioningAction {

    private static final Logger logger = LoggerFactory.getLogger(InstallRPMAction.class);
    // Plugin id attached to the error statuses built by logAndCreateStatusError; the other
    // statuses in this class use P2ActionPlugin.ID instead.
    private static final String  ID = "installrpm";

    // Static, so it is shared by every instance. It holds the names of the RPMs installed by the
    // last execute run; each instance keeps its own copy of that list for undo.
    private static List installedRPM = new ArrayList();

    // The RPMs installed by this instance's execute run. Undo uninstalls exactly this list.
    private final List installedByThisAction = new ArrayList();

    // Only display the RPM install progress dialog for "large" RPMs.
    private static final long DISPLAY_RPM_MIN_SIZE = 5 * 1024 * 1024;

    // Logs the message with the optional cause to the slf4j logger and returns an ERROR status
    // carrying only the message text, so the cause appears in the log but not in the status.
    private static IStatus logAndCreateStatusError(String errorMessage, Throwable e) {
        logger.error(errorMessage, e);
        return new Status(IStatus.ERROR, ID, errorMessage);
    }

    public IStatus execute(Map parameters) {
        // Both lists are reset first so that a repeated execute on the same instance does not
        // carry names from an earlier run into undo.
        installedRPM.clear();
        installedByThisAction.clear();
        String installedDir = vIDEInstallHelper.getInstallDir(parameters);
        if (installedDir == null) {
            return logAndCreateStatusError("Can't find installation directory.", null);
        }
        // The RPMs live in an rpm subdirectory of the install directory; undo rebuilds the same
        // path from the same parameter.
        File rpmDir = new File(installedDir + "/rpm");
        List rpms = vIDEInstallHelper.getRPMList(rpmDir, true);

        // With a manifest present, the directory listing is replaced by the dependency result
        // below, whose entries are Path objects that may point outside rpmDir; installRPMList
        // accepts both String and Path entries.
        if(RPMUtil.hasRPMManifest(rpmDir.toPath())){
            String installFolder = vIDEInstallHelper.getInstallFolder(parameters);
            if (installFolder == null) {
                return new Status(IStatus.ERROR, P2ActionPlugin.ID,
                        "Could not locate the eclipse installed directory.");
            }
            Path eclipseInstalledDirPath = Paths.get(installFolder);
            List<Path> rpmRepositoryPaths = getRPMRepositoryPaths(eclipseInstalledDirPath,
                    rpmDir.toPath(), parameters);
            RPMInstallActionDependency dependency = new RPMInstallActionDependency(rpmDir.toPath(), rpms,
                    rpmRepositoryPaths);
            try {
                dependency.calculate();

                IStatus status = reportUnsatisfiedRequires(dependency, parameters);
                // With nodeps set, unmet requirements come back as a WARNING and installation
                // continues; otherwise the ERROR status aborts before anything is installed.
                if (status.getSeverity() == IStatus.ERROR) {
                    return status;
                }

                List<Path> rpmPaths = dependency.getRPMListToBeinstalled();
                reportRpmListChanged(rpmDir.toPath(), rpmPaths);

                rpms = rpmPaths;
            } catch (CoreException e) {
                return e.getStatus();
            }
        }

        // An empty list ends the action before any rpm command runs or any of the flag parameters
        // is read.
        if (rpms.size() < 1) {
            // Nothing to install.
            return null;
        }
        // Boolean.parseBoolean treats a missing parameter (null) or any text other than "true" (in
        // any case) as false, so each flag is off unless explicitly set.
        boolean nodeps = Boolean.parseBoolean((String)parameters.get("nodeps"));
        boolean install = Boolean.parseBoolean((String)parameters.get("install"));
        boolean oldpkg = Boolean.parseBoolean((String)parameters.get("oldpackage"));
        IStatus result = installRPMList(rpmDir, rpms, nodeps, true, install, oldpkg);
        // Runs even when installRPMList failed part way; installedRPM then holds only the RPMs
        // that succeeded before the failing one, so undo removes exactly those. Example: with a, b
        // and c where b fails, only a is recorded.
        installedByThisAction.addAll(installedRPM);
        return result;
    }

    public IStatus undo(Map parameters) {
        // Undo acts only when this instance's own execute installed something, passing the
        // recorded file names together with the rpm directory.
        if (installedByThisAction.size() > 0) {
            String install = vIDEInstallHelper.getInstallDir(parameters);
            if (install != null) {
                File rpmDir = new File(install + "/rpm");
                return UninstallRPMAction.uninstallRPMList(rpmDir, installedByThisAction, true);
            }
        }
        return null;
    }

    // Install a list of RPMs
    public static IStatus installRPMList(File iuRpmDir, List rpms, boolean nodeps,
                                         boolean showUI, boolean install, boolean oldpkg) {
        // Installation is sequential and stops at the first nonzero exit code; earlier RPMs stay
        // installed and recorded, and later ones are not attempted.
        for (int i = 0; i < rpms.size(); i++) {
            int retVal;
            String rpm = null;
            File rpmDir = null;
            Object o = rpms.get(i);
            // A Path entry carries its own directory, so the command runs in the RPM's parent
            // directory and receives only the file name; String entries are names relative to
            // iuRpmDir.
            if (o instanceof Path) {
                Path rpmPath = (Path) o;
                rpmDir = rpmPath.getParent().toFile();
                rpm = rpmPath.getFileName().toString();
            } else {
                rpm = (String) rpms.get(i);
                rpmDir = iuRpmDir;
            }

            if (showUI) {
                retVal = installRPM(rpmDir, rpm, nodeps, install, oldpkg);
            } else {
                retVal = installRPMHeadless(rpmDir, rpm, nodeps, install, oldpkg);
            }
            if (retVal != 0) {
                return logAndCreateStatusError("Failed to install " + rpm +
                                               ": return code " + retVal,
                                               null);
            }
            // The workaround runs only after a successful install and before the name is recorded,
            // and it reports its own problems through the log rather than through the returned
            // status.
            workaroundPr1376181(rpm);
            installedRPM.add(rpm);
        }

        return Status.OK_STATUS;
    }


    /***************************************************************************
     * workaroundPr1376181() is a workaround for PR 1376181.
     **************************************************************************/
    private static void workaroundPr1376181(String rpm) {
        try {
            // Only RPM names with this prefix are examined; every other name returns immediately.
            if (rpm.startsWith("vmware-esx-vib-suite-6")) {
                try {
                    logger.info("It appears we just installed vib-suite.  " +
                                "Checking to see if we need to work around the update issue for PR 1376181...");

                    // Group 1 is the dotted version after the prefix, and group 2 is the digits
                    // after two single-digit fields. For a name ending in
                    // -6.0.0-0.0.1234.x86_64.rpm, group 1 is 6.0.0 and group 2 is 1234, giving a
                    // base path ending in vibtools-6.0.0-1234. A name that does not match leaves
                    // the system untouched.
                    Pattern pattern = Pattern.compile("vmware-esx-vib-suite-([0-9\\.]+)-[0-9]\\.[0-9]\\.([0-9]+)\\..*");
                    Matcher m = pattern.matcher(rpm);

                    if (m.matches()) {
                        String versionMajorMinor = m.group(1);
                        String buildNumber = m.group(2);

                        String vibbasepath = "/opt/vmware/vibtools-" + versionMajorMinor + "-" + buildNumber;
                        Path newVibBasePath = FileSystems.getDefault().getPath(vibbasepath);

                        // All link and man-page changes happen only if the versioned directory is
                        // already on disk.
                        if (Files.isDirectory(newVibBasePath)) {
                            logger.info("New directory '{}' exists, checking links...", newVibBasePath);

                            Path vibToolsLink = FileSystems.getDefault().getPath("/opt/vmware/vibtools");
                            // A link is repointed only if it already exists as a symbolic link; a
                            // missing link is not created.
                            checkSymlinkAndRecreateIfNecessary(newVibBasePath, vibToolsLink);

                            Path vibAuthorLink = FileSystems.getDefault().getPath("/usr/bin/vibauthor");
                            Path vibAuthorTarget = FileSystems.getDefault().getPath(vibbasepath, "bin", "vibauthor");
                            checkSymlinkAndRecreateIfNecessary(vibAuthorTarget, vibAuthorLink);

                            Path vibPublishTarget = FileSystems.getDefault().getPath(vibbasepath, "bin", "vibpublish");
                            // The vibpublish link is checked only when the versioned binary
                            // exists, whereas the vibauthor link is checked unconditionally.
                            if (Files.exists(vibPublishTarget)) {
                                Path vibPublishLink = FileSystems.getDefault().getPath("/usr/bin/vibpublish");
                                checkSymlinkAndRecreateIfNecessary(vibPublishTarget, vibPublishLink);
                            } else {
                                logger.info("'{}' does not exist, skipping.", vibPublishTarget);
                            }

                            // man.config is preferred, and manpath.config is used only when
                            // man.config is absent; the flag recorded here later picks which line
                            // format is appended.
                            Path manFilePath = FileSystems.getDefault().getPath("/etc/man.config");
                            boolean manDotConfigExists = Files.exists(manFilePath);
                            if (!manDotConfigExists) {
                                manFilePath = FileSystems.getDefault().getPath("/etc/manpath.config");
                            }

                            if (Files.exists(manFilePath)) {
                                // we've got a man file (either man.config or manpath.config)
                                Path newVibManPath = FileSystems.getDefault().getPath(vibbasepath, "doc", "man");

                                // first we will run exec a grep -v on the man config file to remove all previous vibtools entries.
                                File manConfigTempFile = File.createTempFile("man-config", null);

                                // Only the temp file's path is used; the shell command recreates it.
                                manConfigTempFile.delete();

                                // The shell pipeline keeps every line not containing the
                                // versioned-directory prefix, writes them to the temp path and
                                // moves the result over the config file. Repeated runs therefore
                                // do not pile up entries from older versions before the new ones
                                // are appended.
                                String command = String.format("grep -v %s %s > %s; mv %s %s",
                                                               "/opt/vmware/vibtools-",
                                                               manFilePath.toString(),
                                                               manConfigTempFile.getAbsolutePath(),
                                                               manConfigTempFile.getAbsolutePath(),
                                                               manFilePath.toString());

                                logger.info("Running command to remove all previous vib man entries '" + command + "'");
                                ErrorReaderThread errReaderThread = null;
                                SimpleStdoutReaderThread simpleReaderThread = null;

                                try {
                                    ProcessBuilder processBuilder = new ProcessBuilder("/bin/sh", "-c", command);
                                    Process proc = processBuilder.start();

                                    errReaderThread = new ErrorReaderThread(proc);
                                    simpleReaderThread = new SimpleStdoutReaderThread(proc);
                                    errReaderThread.start();
                                    simpleReaderThread.start();
                                    // The exit status of the shell command is not checked. Only an
                                    // exception from starting or waiting stops the append below,
                                    // through the rethrow to the outer handler, which logs it.
                                    proc.waitFor();
                                } catch (Exception e) {
                                    logger.error("Exception running '" + command + "'", e);
                                    throw e;
                                } finally {
                                    // Be sure to always wait for the ErrorReaderThread to end.
                                    if (errReaderThread != null) {
                                        try {
                                            errReaderThread.join();
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                    // Be sure to always wait for the SimpleStdoutReaderThread to end.
                                    if (simpleReaderThread != null) {
                                        try {
                                            simpleReaderThread.join();
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                }

                                logger.info("Now appending new lines to {}", manFilePath.toString());
                                // FileWriter in append mode (second argument true) adds the new
                                // entries after the filtered content. For man.config it writes a
                                // MANPATH line plus two MANPATH_MAP lines; for manpath.config it
                                // writes the two MANPATH_MAP lines plus a MANDB_MAP line.
                                try(PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(manFilePath.toString(), true)))) {
                                    if (manDotConfigExists) {
                                        out.println("MANPATH  " + newVibManPath.toString());
                                    }
                                    out.println("MANPATH_MAP  " + vibbasepath + "/bin " + newVibManPath.toString());
                                    out.println("MANPATH_MAP  /usr/bin " + newVibManPath.toString());
                                    if (!manDotConfigExists) {
                                        out.println("MANDB_MAP " + newVibManPath.toString());
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the workaround, including the rethrown shell failure, is
                    // logged and swallowed, so the RPM still counts as installed.
                    logger.error("Unhandled exception while trying to workaround PR 1376181. ", e);
                }
            }
        } catch (Throwable t) {
            // Only throwables that escape the inner handler reach here, such as Errors;
            // sneakyThrow rethrows them unchanged without the method declaring checked exceptions.
            throw sneakyThrow(t);
        }
    }


    // Does nothing unless link already exists as a symbolic link. Otherwise it reads the stored
    // target and replaces the link when that target no longer exists or is not the same file as
    // linkTarget; because || short-circuits, isSameFile is reached only once the current target
    // exists.
    private static void checkSymlinkAndRecreateIfNecessary(Path linkTarget, Path link)
            throws IOException {

        if (Files.isSymbolicLink(link)) {
            Path currentLinkTarget = Files.readSymbolicLink(link);

            if (!Files.exists(currentLinkTarget) ||
                !Files.isSameFile(currentLinkTarget, linkTarget)) {

                logger.info("link '{}' exists, but currently resolves to '{}'. Relinking it to '{}'",
                            link, currentLinkTarget, linkTarget);

                logger.info("unlinking '{}'", link);
                // The old link is deleted first because Files.createSymbolicLink fails when a file
                // already exists at link.
                Files.delete(link);

                logger.info("Creating link from '{}' > '{}'", link, linkTarget);
                Files.createSymbolicLink(link, linkTarget);
            } else {
                logger.info("link '{}' exists and resolves to '{}' which is the same as '{}'. Ignoring it.",
                            link, currentLinkTarget, linkTarget);
            }
        }

    }

    @SuppressWarnings("unchecked")
    private static StringBuffer buildRPMCommand(String rpm,
                                                boolean nodeps,
                                                boolean percent,
                                                boolean install,
                                                boolean oldpkg) {
        // Builds a command line for /bin/sh with the parts in a fixed order: mode, --percent,
        // --nodeps, --oldpackage, then the quoted file name.
        StringBuffer command = new StringBuffer("rpm ");

        if (install) {
            // rpm -i installs a package, while -U upgrades and replaces an installed version; the
            // install parameter selects between them.
            command.append("-i ");
        } else {
            command.append("-U ");
        }

        if (percent) {
           // Enables progress output
           command.append("--percent ");
        }
        if (nodeps) {
            // Skip dependency checks
            command.append("--nodeps ");
        }
        if (oldpkg) {
            // Allow install an older rpm
            command.append("--oldpackage ");
        }

        // Quote the file name for the shell
        command.append('\'').append(String.valueOf(rpm).replace("'", "'\\''")).append('\'');
        // Example: the file a'b.rpm with install false, percent true and the other flags off gives
        // rpm -U --percent 'a'\''b.rpm'. Each embedded quote closes the quoted string, adds an
        // escaped quote and reopens the string.
        return command;

    }


    // Install the rpm without any UI reporting
    @SuppressWarnings("unchecked")
    private static int installRPMHeadless(final File rpmDir, String rpm,
                                          boolean nodeps,
                                          boolean install,
                                          boolean oldpkg) {
        // No --percent here because no progress is displayed. The command runs with rpmDir as its
        // working directory, so the bare file name resolves there.
        StringBuffer command = buildRPMCommand(rpm, nodeps, false, install, oldpkg);
        String commandString = command.toString();
        logger.info("Running '" + commandString + "'");
        ErrorReaderThread errReaderThread = null;
        SimpleStdoutReaderThread simpleReaderThread = null;

        try {
            ProcessBuilder processBuilder = new ProcessBuilder("/bin/sh", "-c", commandString);
            processBuilder.directory(rpmDir);
            Process proc = processBuilder.start();

            errReaderThread = new ErrorReaderThread(proc);
            simpleReaderThread = new SimpleStdoutReaderThread(proc);
            errReaderThread.start();
            simpleReaderThread.start();
            // Returns rpm's exit code after the finally block has joined both reader threads. An
            // exception while starting or waiting yields -1, which installRPMList reports as a
            // failed install.
            return proc.waitFor();
        } catch (Exception e) {
            logger.error("Exception running '" + commandString + "'", e);
            return -1;
        } finally {
            // Be sure to always wait for the ErrorReaderThread to end.
            if (errReaderThread != null) {
                try {
                    errReaderThread.join();
                } catch (InterruptedException e) {
                }
            }
            // Be sure to always wait for the SimpleStdoutReaderThread to end.
            if (simpleReaderThread != null) {
                try {
                    simpleReaderThread.join();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    // Install the rpm with UI
    @SuppressWarnings("unchecked")
    private static int installRPM(final File rpmDir,
                                  final String rpm,
                                  final boolean nodeps,
                                  final boolean install,
                                  final boolean oldpkg) {

        // A one-element array lets the anonymous runnable store the exit code, since it can only
        // capture effectively final locals. The value stays -1 if the process never completes
        // normally or the dialog fails.
        final int retVal[] = { -1 };
        IRunnableWithProgress installRpm = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) {
                String message = "Installing " + rpm + "...";
                // A total of 100 work units matches the percentage figures requested with
                // --percent; this monitor is passed to the progress reader thread below.
                monitor.beginTask(message, 100);
                StringBuffer command = buildRPMCommand(rpm, nodeps, true, install, oldpkg);
                String commandString = command.toString();
                logger.info("Running '" + commandString + "'");
                ErrorReaderThread errReaderThread = null;
                ProgressReaderThread progressReaderThread = null;


                try {
                    ProcessBuilder processBuilder = new ProcessBuilder("/bin/sh", "-c", command.toString());
                    processBuilder.directory(rpmDir);
                    Process proc = processBuilder.start();

                    errReaderThread = new ErrorReaderThread(proc);
                    errReaderThread.start();

                    progressReaderThread = new ProgressReaderThread(proc, monitor);
                    progressReaderThread.start();

                    retVal[0] = proc.waitFor();
                } catch (Exception e) {
                    logger.error("Exception running '" + commandString + "'", e);
                } finally {
                    // Be sure to always wait for the ErrorReaderThread to end.
                    if (errReaderThread != null) {
                        try {
                            errReaderThread.join();
                        } catch (InterruptedException e) {
                        }
                    }
                    // Be sure to always wait for the ProgressReaderThread to end.
                    if (progressReaderThread != null) {
                        try {
                            progressReaderThread.join();
                        } catch (InterruptedException e) {
                        }
                    }
                    // done() is called in finally so the monitor is closed even when the process
                    // fails to start.
                    monitor.done();
                }
            }
        };

        try {
            // A missing file has length 0 and also takes the headless path.
            File rpmFile = new File(rpmDir, rpm);

            // The threshold is 5 * 1024 * 1024 = 5,242,880 bytes, so a 4 MB file installs headless
            // and a 6 MB file gets the dialog. The thrown exception jumps into the same fallback
            // used when no workbench is available.
            if (rpmFile.length() < DISPLAY_RPM_MIN_SIZE) {
                // Small RPMs go through the headless install below
                throw new IllegalStateException("Hiding RPM install progress");
            } else {
                Display display = PlatformUI.getWorkbench().getDisplay();

                // syncExec blocks until the dialog finishes. dialog.run(true, false, ...) forks
                // the runnable off the UI thread and shows no cancel button, so retVal is set
                // before this method returns it.
                display.syncExec(new Runnable() {
                    public void run() {
                        Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
                        ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
                        try {
                            dialog.run(true, false, installRpm);
                        } catch (Exception e) {
                            logger.error("Exception while running install dialog", e);
                        }
                    }
                });
            }
        } catch (IllegalStateException e) {
            // Fall back to a headless install (e.g. when no workbench is running)
            retVal[0] = installRPMHeadless(rpmDir, rpm, nodeps, install, oldpkg);
        }
        return retVal[0];
    }


    private List<Path> getRPMRepositoryPaths(Path eclipseInstallDirPath, Path iuRpmDirPath,
                                             Map<String, Object> parameters){
        // Only repositories that hold this unit's id and version are considered.
        IInstallableUnit iu = vIDEInstallHelper.getInstallableUnit(parameters);
        ProvisioningContext context = vIDEInstallHelper.getProvisioningContext(parameters);
        List<IArtifactRepository> repositories = vIDEInstallHelper.getArtifactRepositories(context);

        List<IArtifactRepository> artifactRepositories = vIDEInstallHelper
                .findArtifactRepositoriesByIUID(iu.getId(), iu.getVersion(), repositories);

        // Skip the repository located at the eclipse installation itself
        LinkedHashSet<IArtifactRepository> quarifiedRepositories = new LinkedHashSet<>();
        // The LinkedHashSet drops duplicate repositories while keeping their original order for
        // the helper call below.
        for (IArtifactRepository repository : artifactRepositories) {
            URI uri = repository.getLocation();
            // Only file URIs are compared, using Path.equals on the URI path; a repository reached
            // through another scheme or a differently spelled path is kept.
            if ("file".equals(uri.getScheme())
                    && eclipseInstallDirPath.equals(Paths.get(uri.getPath()))) {
                continue;
            }
            quarifiedRepositories.add(repository);
        }

        // Returns the rpm directories found in the remaining repositories, copied into a new
        // ArrayList for the caller.
        List<Path> rpmDirectoryPaths = new ArrayList<>(vIDEInstallHelper.
                getRPMDirectoriesInArtifactRepositories(eclipseInstallDirPath,
                        iuRpmDirPath, new ArrayList<IArtifactRepository>(quarifiedRepositories)));
        return rpmDirectoryPaths;
    }

    private void reportRpmListChanged(Path rpmDirPath, List<Path> rpmPaths) {
        ILog logger = P2ActionPlugin.getInstance().getLog();
        for (Path rpmPath : rpmPaths) {
            // Path.startsWith compares whole name components, so /inst/rpm2/a.rpm is not under
            // /inst/rpm and is reported, while /inst/rpm/a.rpm is not. Only INFO entries are
            // logged; the list itself is left unchanged.
            if (!rpmPath.startsWith(rpmDirPath)) {

                String msg = String.format(
                        "The rpm [%s] is not found in the repository [%s]. "
                 + "The rpm will be installed from the other repository [%s].",
                 rpmPath.getFileName().toString(),
                 rpmDirPath.toString(),
                 rpmPath.getParent().toString());
                logger.log(new Status(IStatus.INFO, P2ActionPlugin.ID, msg));
            }
        }
    }

    private IStatus reportUnsatisfiedRequires(RPMInstallActionDependency dependency,
                                              Map<String, Object> parameters) {
        // Builds one line per unresolved RPM, naming its file and its unresolved requirements, and
        // logs the combined status to the plugin log before returning it.
        final List<RPMInstallActionDependency.RPMState> unsatisfiedRpms = dependency.getUnresolved();
        IStatus status = Status.OK_STATUS;
        if (!unsatisfiedRpms.isEmpty()) {
            ILog logger = P2ActionPlugin.getInstance().getLog();
            final String FMT = "The rpm [%s] requires %s, but they are not satisfied.";
            StringBuilder sb = new StringBuilder();
            for (RPMInstallActionDependency.RPMState state : unsatisfiedRpms) {
                RPMDescriptor desc = state.descriptor();
                String rpmFileName = desc.filePath().getFileName().toString();
                sb.append( String.format(FMT, rpmFileName, state.unresolvedRequires()) ).append('\n');
            }

            // Severity is ERROR by default, and a nodeps parameter of "true" downgrades it to
            // WARNING, which execute treats as permission to continue. With no unresolved RPMs,
            // OK_STATUS is returned and nothing is logged.
            int severity = IStatus.ERROR;
            boolean nodeps = Boolean.parseBoolean((String)parameters.get("nodeps"));
            if(nodeps){
                severity = IStatus.WARNING;
            }
            status = new Status(severity, P2ActionPlugin.ID, sb.toString());
            logger.log(status);
            return status;
        }
        return status;
    }

    // The unchecked cast is erased, so the original throwable is thrown as is. At the call site T
    // is inferred as RuntimeException, letting checked exceptions pass without a throws clause.
    // The RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
    // sees that the path ends.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
