/*
 * Implements the "server" CLI subcommand, which starts a local log browser server script, shuts
 * one down over its admin socket, or by default reports on the server recorded in the server info
 * properties file and probes it. handleCommand parses options through the inherited handleOptions,
 * whose extractOptionValues override fills the start, stop, wait, workspace and port fields, and
 * then dispatches to shutdownServer, to startServer or to the report path. The report path, the
 * already-running check and shutdown all read the same properties file (keys server, admin, pid),
 * located by LogBrowserProxy. The nested helper exchanges single text lines with the admin port
 * and polls until that port stops accepting connections.
 */
package com.vmware.vide.vlogbrowser.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start, stop, or check on standalone log browser server.
 */
public class ServerCommand extends BaseCommand {
    private static final Logger logger = LoggerFactory
            .getLogger(ServerCommand.class);

    private static final String COMMAND_DESCRIPTION = "Control standalone log browser server.";

    /**
     * Set by --start; handleCommand checks stopServer first, so giving both --start and --stop
     * only stops.
     */
    private boolean startServer = false;
    private boolean stopServer = false;
    /**
     * Directory passed to the server script; null makes startServer create a fresh "wksp-"
     * directory under SERVER_WORKSPACE_ROOT_DIR_PATH.
     */
    private String workspace = null;
    /**
     * Root for generated workspaces, computed once when the class loads:
     * .vmwb/vmwb-server/workspaces under user.home, or the same relative path resolved against the
     * working directory when user.home is absent.
     */
    private static String SERVER_WORKSPACE_ROOT_DIR_PATH = null;
    static {
        String userHomeDir = System.getProperty("user.home");
        if (userHomeDir != null) {
            SERVER_WORKSPACE_ROOT_DIR_PATH = userHomeDir + File.separator
                    + ".vmwb" + File.separator + "vmwb-server" + File.separator
                    + "workspaces";
        } else {
            SERVER_WORKSPACE_ROOT_DIR_PATH = ".vmwb" + File.separator
                    + "vmwb-server" + File.separator + "workspaces";
        }
    }
    /**
     * Passed to the script as --https-port; it stays 0 unless --port is given, and the option help
     * describes 0 as dynamic allocation.
     */
    private int port = 0;
    /**
     * Passed to the script as --admin-port; its initial value is 0.
     */
    private int adminPort = 0;
    /**
     * Set by --wait; when true, startServer echoes the child's output and blocks until the child
     * exits, otherwise the output is discarded and the call returns right after launch.
     */
    private boolean waitForServerToExit = false;


    /**
     * Sets the name and short description used by BaseCommand, then registers options through the
     * override below, which also runs super.addOptions.
     */
    public ServerCommand() {
        thisCommand = "server";
        thisDescriptionShort = COMMAND_DESCRIPTION;
        addOptions();
    }

    /* (non-Javadoc)
     * @see com.vmware.vide.vlogbrowser.cli.BaseCommand#handleCommand(java.lang.String[], java.io.InputStream, java.io.PrintStream, java.io.PrintStream)
     */
    @Override
    public int handleCommand(String[] args, InputStream in, PrintStream out,
            PrintStream err) {
        logger.info("ServerCommand.handleCommand");
        super.init(in, out, err);


        // A nonzero result from option parsing is returned unchanged as the exit code; 0 means
        // carry on.
        int possiblyExitCode = handleOptions(args);
        if (possiblyExitCode != 0) {
            return possiblyExitCode;
        }

        try {
            // With neither flag set, control falls through to the status report below.
            if (stopServer) {
                return shutdownServer();
            }
            if (startServer) {
                return startServer(out, err);
            }

            // By default, just report on current apparent server.
            String serverUrl = logBrowserProxy.getServerUrl();

            // The info file is optional on this path: when it is missing, only a notice is printed
            // and the connection probe below still runs against serverUrl.
            File serverInfoFile = LogBrowserProxy.getServerInfoFile();
            if (serverInfoFile != null && serverInfoFile.exists()) {
                try {
                    Properties props = new Properties();
                    try (FileInputStream fis = new FileInputStream(serverInfoFile)) {
                        props.load(fis);
                    }
                    out.println("From server info file "
                            + serverInfoFile.getAbsolutePath());
                    String server = props.getProperty("server");
                    // A file without a server key ends the command with exit code 1 before any
                    // probe is made.
                    if (server == null) {
                        err.println("Error getting server info from file "
                                + serverInfoFile.getAbsolutePath());
                        return 1;
                    }
                    out.println("    server: " + server);
                    String admin = props.getProperty("admin");
                    if (admin != null) {
                        out.println("    admin:  " + admin);
                    }
                    String pid = props.getProperty("pid");
                    if (pid != null) {
                        out.println("    pid:   " + pid);
                    }
                } catch (Exception e) {
                    // The stack trace goes only to the log; err gets just the message.
                    final String msg = "Exception while trying to load server info file "
                            + serverInfoFile.getAbsolutePath()
                            + ":\n"
                            + e.getMessage();
                    logger.error(msg, e);
                    err.println(msg);
                    return 1;
                }
            } else {
                if (serverInfoFile != null) {
                    out.println("There is no server info file at "
                            + serverInfoFile.getAbsolutePath() + ".");
                } else {
                    out.println("There is no server info file.");
                }
            }

            try {
                // A successful version request is the only way this report path returns 0.
                String serverVersion = logBrowserProxy.getServerVersion();
                out.println("Successfully connected to " + serverUrl
                        + ". Server is version " + serverVersion + ".");
                return 0;
            } catch (Exception e) {
                logger.warn("Exception trying to connect to server {}",
                        serverUrl);
                // If an info file was provided and we don't get a response, complain.
                // If we are using the default server info file, complain but also try the default server URL
                // (but, if that's how we got here, don't do that; if neither is given, the above already tried it).
                String defaultServerUrl = LogBrowserProxy
                        .getDefaultServerHostUrl();
                // When serverUrl already is the default URL there is nothing else to try;
                // otherwise the default URL gets a second probe, whose outcome is printed on err.
                if (serverUrl.equals(defaultServerUrl)) {
                    err.println("There is no server running at " + serverUrl
                            + ".");
                } else {
                    err.println("There is no server running at " + serverUrl
                            + ".");
                    try {
                        LogBrowserProxy proxy = new LogBrowserProxy(
                                defaultServerUrl);
                        String serverVersion = proxy.getServerVersion();
                        err.println("However, there is a server at "
                                + proxy.getServerUrl()
                                + ". Server is version " + serverVersion + ".");
                    } catch (Exception ex) {
                        err.println("There is additionally no server running at "
                                        + defaultServerUrl);
                    }
                }
            }
            // Reached after any failed first probe, including when the fallback default server did
            // answer, so finding only the default server still yields exit code 1.
            return 1;
        } catch (Exception e) {
            printExceptionToErrorStream(null, e, true);
            return 1;
        }
    }

    /**
     * Returns the server URL from the info file only when a version request to that URL succeeds;
     * a missing file, a missing server key or any exception while reading or probing yields null.
     */
    private String isCurrentUserServerRunning() {
        String isRunningOnUrl = null;

        try {
            File serverInfoFile = LogBrowserProxy.getServerInfoFile();
            if (serverInfoFile != null && serverInfoFile.exists()) {
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream(serverInfoFile)) {
                    props.load(fis);
                }
                String server = props.getProperty("server");
                if (server == null) {
                    return isRunningOnUrl;
                }
                LogBrowserProxy proxy = new LogBrowserProxy(server);
                // The returned version is discarded; the call only proves that something answers
                // at the recorded URL.
                proxy.getServerVersion();
                isRunningOnUrl = server;
            }
        } catch (Exception e) {
            // Ignore.  If we fail on any level, just return null as
            // the isRunningOnUrl value
        }
        return isRunningOnUrl;
    }

    /**
     * Wraps s in single quotes for /bin/sh and turns each embedded quote into '\'' (close, escaped
     * quote, reopen); for example it's becomes 'it'\''s', so spaces and shell metacharacters in
     * paths reach the script literally.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private int startServer(PrintStream out, PrintStream err)
            throws IOException {

        ProcessBuilder pb;

        // A live recorded server makes the method return 1 before any workspace is created.
        String currentUserServer = isCurrentUserServerRunning();

        if (currentUserServer != null) {
            err.println("It appears that a server for the current user is already running at "
                            + currentUserServer
                            + ".  "
                            + "Starting another one would lose the record of the current server and the client application"
                            + " would no longer be able to connect automatically.");
            return 1;
        }

        // Create workspace, if we aren't provided with one.
        File workspaceDir;
        if (this.workspace == null) {
            // mkdirs gives createTempFile an existing parent directory; the temp file's name,
            // which starts with "wksp-", is then reused for the new directory.
            File vmwbWorkspacesRootDir = new File(SERVER_WORKSPACE_ROOT_DIR_PATH);
            vmwbWorkspacesRootDir.mkdirs();
            workspaceDir = File
                    .createTempFile("wksp-", "", vmwbWorkspacesRootDir);
            // Replace the unique temp file with a directory of the same name.
            workspaceDir.delete();
            workspaceDir.mkdirs();
        } else {
            workspaceDir = new File(this.workspace);
        }

        out.println("Starting server with workspace "
                    + workspaceDir.getAbsolutePath());


        // Use "vmwb-server" from the path unless SCRIPT_DIR points to its directory.
        String scriptDir = "vmwb-server";
        String envScriptDir = System.getenv("SCRIPT_DIR");
        if (envScriptDir != null) {
            File envScriptDirFile = new File(envScriptDir);
            if (envScriptDirFile.exists()
                    && envScriptDirFile.isDirectory()) {
                scriptDir = envScriptDirFile.getAbsolutePath();
                // A separator is appended only when missing, so both /opt/vmwb and /opt/vmwb/
                // yield /opt/vmwb/vmwb-server.
                if (!scriptDir.endsWith(File.separator)) {
                    scriptDir = scriptDir + File.separator;
                }
                scriptDir = scriptDir + "vmwb-server";
            }
        }

        // The .bat suffix is added after the SCRIPT_DIR choice, so it applies both to the bare
        // name and to the full path.
        if (isWindowsHost()) {
            // cmd /c strips one outer pair of quotes from its command text, so the whole line is
            // wrapped in an extra pair around the separately quoted script and workspace paths.
            scriptDir = scriptDir + ".bat";
            // Need to run everything through a shell.
            pb = new ProcessBuilder("cmd", "/c",
                    "\"\"" + scriptDir
                    + "\" \""
                    + workspaceDir.getAbsolutePath()
                    + "\" --https-port=" + port
                    + " --admin-port=" + adminPort + "\""
                    );

        } else {
            // The command string runs under /bin/sh -c with the script and workspace paths
            // protected by shellQuote; the ports are integers and are appended unquoted.
            pb = new ProcessBuilder("/bin/sh", "-c", shellQuote(scriptDir)
                    + " "
                    + shellQuote(workspaceDir.getAbsolutePath())
                    + " --https-port=" + port
                    + " --admin-port=" + adminPort,
                    " &\"");
        }

        // Merging stderr into stdout means the single stream that is read under --wait, or
        // discarded without it, carries both.
        pb.redirectErrorStream(true);
        // Without --wait nobody reads the server's output, and a full pipe would stall the server.
        if (!waitForServerToExit) {
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }

        // DEBUG
        logger.info("About to start server with command line:");
        // Logs the full command and every environment variable the child will inherit, at info
        // level.
        for (String s : pb.command()) {
            logger.info("    {}", s);
        }
        Map<String, String> env = pb.environment();
        // DEBUG: log the environment variables
        if (env != null)
        {
            int i = 0;
            for (Map.Entry<String, String> entry: env.entrySet()) {
                logger.info("    SERVER PB ENV{}: {}={}", new Object[]{i++, entry.getKey(), entry.getValue()});
            }
        }


        try {
            // Delegate to a process to run the server asynchronously.
            Process process = pb.start();
            // Make sure this actually produced a process.
            if (process == null) {
                err.println("Starting server process failed for unknown reason");
                return 1;
            }
            if (waitForServerToExit) {
                out.println("Printing server output and Waiting for server to exit...");
                // Because of redirectErrorStream, this stream carries the child's stdout and
                // stderr together.
                InputStream procOut = process.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(procOut));
                String line;
                // Reads until the child closes its output, which normally happens when it exits,
                // so waitFor below returns soon after.
                while ((line = reader.readLine()) != null) {
                    out.println("    [SERVER] " + line);
                }
                reader.close();

                try {
                    process.waitFor(); // synchronous for interactive testing
                } catch (InterruptedException ie) {
                    // This and the failure below are caught by the outer catch, which prints the
                    // message and turns the error into exit code 1.
                    throw new Exception(
                        "server process was interrupted.", ie);
                }

                int exitValue = process.exitValue();
                out.println("server exited with " + exitValue);
                if (exitValue != 0) {
                    throw new Exception(
                        "Spawned server process returned failure value of "
                        + exitValue);
                }
            }
        } catch (Exception ioe) {
            err.println("Error trying to start server process "
                    + ioe.getMessage());
            return 1;
        }

        // Without --wait, 0 means only that the process was launched, not that the server came up.
        return 0;
    }

    /* (non-Javadoc)
     * @see com.vmware.vide.vlogbrowser.cli.BaseCommand#addOptions()
     */
    @Override
    protected void addOptions() {
        // The base options are registered first; the five added here have long names only.
        super.addOptions();
        this.options.addOption(null, "start", false, "If given, start a server on localhost.");
        this.options.addOption(null, "stop", false, "If given, stop the server running on the localhost.");
        this.options.addOption(null, "wait", false, "Wait for the started server to exit before returning.");
        this.options.addOption(null, "port", true, "The port to use for the server.  Defaults to 0 meaning to allocate one dynamically.");
        this.options.addOption(null, "workspace", true, "Optionally provide a directory for the workspace to use for the spawned server instance.  One will be created in a temporary location otherwise.");
    }

    /* (non-Javadoc)
     * @see com.vmware.vide.vlogbrowser.cli.BaseCommand#extractOptionValues()
     */
    @Override
    protected int extractOptionValues() {
        // Base options are extracted first, and a nonzero result returns before this command's
        // flags are read.
        int possibleErrorResult = super.extractOptionValues();
        if (possibleErrorResult != 0) {
            return possibleErrorResult;
        }
        if (commandLine.hasOption("start")) {
            startServer = true;
            logger.info("startServer (via command line option)");
        }
        if (commandLine.hasOption("stop")) {
            stopServer = true;
            logger.info("stopServer (via command line option)");
        }
        if (commandLine.hasOption("wait")) {
            waitForServerToExit = true;
            logger.info("waitForServerToExit (via command line option)");
        }
        if (commandLine.hasOption("workspace")) {
            workspace = commandLine.getOptionValue("workspace");
            logger.info("using workspace {} (via command line option)", this.workspace);
        }
        if (commandLine.hasOption("port")) {
            String po = commandLine.getOptionValue("port");
            try {
                // A non-numeric value such as "abc" throws NumberFormatException, which is
                // reported here and returns 1, so handleCommand stops; numeric values are not
                // range-checked.
                port = Integer.parseInt(po);
            } catch (Exception e) {
                printExceptionToErrorStream("While parsing port option", e, true);
                return 1;
            }
            logger.info("using port {} (via command line option)", this.port);
        }

        return 0;
    }


    private static boolean isLocalhost(String host) {
        if (host == null) {
            return false;
        }
        if ("localhost".equals(host)
                || "127.0.0.1".equals(host)
                ) {
            return true;
        }
        try {
            InetAddress localMachine = InetAddress.getLocalHost();
            if (host.equals(localMachine.getHostName())) {
                return true;
            }
            if (host.equals(localMachine.getCanonicalHostName())) {
                return true;
            }
        } catch (Exception e) {
            // Ignore any error here and just return false.
        }

        return false;
    }


    /**
     * Reads the admin host:port from the info file, requires that host to be local, sends the
     * shutdown command and waits for the admin port to close; a missing file or an unusable admin
     * entry both end in "Invalid admin..." with exit code 1.
     */
    private int shutdownServer() {

        String adminHost = null;
        // This local shadows the adminPort field, so the field's value plays no part in shutdown;
        // -1 marks that no port was found.
        int adminPort = -1;

        File serverInfoFile = LogBrowserProxy.getServerInfoFile();
        if (serverInfoFile != null && serverInfoFile.exists()) {
            try {
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream(serverInfoFile)) {
                    props.load(fis);
                }
                String server = props.getProperty("server");
                if (server == null) {
                    err.println("Error getting server info from file "
                            + serverInfoFile.getAbsolutePath());
                    return 1;
                }
                out.println("From server info file "
                        + "server=" + server);
                String admin = props.getProperty("admin");
                if (admin != null) {
                    // Only an entry that splits into exactly two parts is used, so a value with
                    // extra colons, such as an IPv6 literal, leaves adminHost null; a non-numeric
                    // port throws and is reported by the catch as a load failure.
                    String[] adminSplit = admin.split(":");
                    if (adminSplit.length == 2) {
                        adminHost = adminSplit[0];
                        adminPort = Integer.parseInt(adminSplit[1]);
                    }
                }
            } catch (Exception e) {
                final String msg = "Exception while trying to load server info file "
                        + serverInfoFile.getAbsolutePath()
                        + ":\n"
                        + e.getMessage();
                logger.error(msg, e);
                err.println(msg);
                return 1;
            }
        }

        if (adminHost != null && adminPort != -1) {
            // The check applies to the name only; getResponse always connects to the loopback
            // address.
            if (! isLocalhost(adminHost)) {
                err.println("Server lifetime control only supported on localhost.");
                return 1;
            }

            out.println("Shutting down server " + logBrowserProxy.getServerUrl() + " ...");
            String response = null;
            try {
                // Sends "shutdown" and waits for a single reply line.
                response = WsServerAdminHelper.getResponse(adminPort, WsServerAdminHelper.SHUTDOWN_COMMAND);
            } catch (Exception e) {
                // On a connection failure the exception message stands in as the response and the
                // method returns 0; the finally block still runs first and prints it.
                response = e.getMessage();
                return 0;
            } finally {
                // Writes to System.out rather than to the command's out stream.
                System.out.println("Server responds: " + response);
                // Only the exact reply "Shutting down" triggers the wait; any other reply, such as
                // "Unknown command" or null, is just printed and the method still returns 0.
                if (WsServerAdminHelper.SHUTDOWN_RESPONSE.equals(response)) {
                    // Wait up to 30 seconds.
                    WsServerAdminHelper.waitForShutdown(adminHost, adminPort, 30);
                    System.out.println("Server shut down.");
                }
            }
        } else {
            err.println("Invalid admin server and port specified.");
            return 1;
        }

        return 0; // It's debatable what the exit code should be, whether we were able to stop it.
    }

    /**
     * Client for a line-based admin protocol, in which one command line is sent and one reply line
     * is read, plus a poller that treats a refused connection as a stopped server.
     */
    private static class WsServerAdminHelper {

        public static final String SHUTDOWN_COMMAND = "shutdown";
        public static final String STATUS_COMMAND = "status";

        public static final String SHUTDOWN_RESPONSE = "Shutting down";
        public static final String STATUS_RESPONSE = "Running";
        public static final String UNKNOWN_COMMAND_RESPONSE = "Unknown command";


        /**
         * Connects to the loopback address (getByName(null)) on port, sends command followed by a
         * line separator and returns the first reply line, or null if the server closes without
         * replying; reader, writer and socket are all closed in finally, and connection errors
         * propagate as IOException.
         */
        public static String getResponse(int port, String command) throws IOException {
            Socket socket = null;
            PrintWriter writer = null;
            BufferedReader reader = null;

            try {
                socket = new Socket(InetAddress.getByName(null), port);
                writer = new PrintWriter(socket.getOutputStream());
                writer.println(command);
                writer.flush();
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                return reader.readLine();
            } finally {
                IOUtils.closeQuietly(reader);
                IOUtils.closeQuietly(writer);
                if (socket != null) {
                    try { socket.close(); } catch (Exception ignore) { }
                }
            }
        }

        /**
         * Tries to wait for the server running on the stopPort for up to the
         * timeout value provided. This should be called after the shutdown
         * command is issued to the admin port. Stopping is done asynchronously
         * to allow the response to be sent to the stop command. This will
         * repeatedly attempt to check if the server has stopped and will return
         * once it has stopped. This makes no assurances that cleanup operations
         * that the server is still performing are completed.
         *
         * @param loopTimeout
         *            Approximate maximum time (in seconds) to wait.
         */
        public static void waitForShutdown(String host, final int port,
                final int loopTimeout) {

            // Each pass sleeps one second and then tries to connect; a successful connection is
            // closed and the loop continues, so with loopTimeout 30 the method returns after about
            // 30 seconds at most, or earlier at the first refused connection, and a loopTimeout of
            // 0 or less returns at once.
            for (int i = 0; i < loopTimeout; i++) {
                try {
                    // An interrupted sleep is swallowed, so the loop keeps counting passes instead
                    // of returning.
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
                Socket socket = null;

                try {
                    // Unlike getResponse, this probe resolves the given host name instead of using
                    // loopback.
                    socket = new Socket(InetAddress.getByName(host), port);
                    // Try again
                } catch (IOException e) {
                    // Probably server has stopped
                    break;
                } finally {
                    // The probe only tests whether the port still accepts connections, so the
                    // socket is closed immediately.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignore) {
                            // should not be thrown
                        }
                    }
                }
            }
        }
    }
}
