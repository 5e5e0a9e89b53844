/*
 * Shared base for the log browser command-line commands. A subclass constructor sets its command
 * name and description and calls addOptions. Its handleCommand then calls init with the streams
 * and handleOptions to parse the arguments into the option fields, and CountCommand then calls
 * resolveProjectAndLog before asking the server proxy for data. Each option value comes from the
 * command line first, then from an environment variable, then from a built-in default.
 * extractOptionValues builds the LogBrowserProxy that later calls share. Option problems come back
 * as EXIT_FAILURE return codes, with a message on the error stream.
 */
package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.cli.core.ICommandPlugin;
import com.vmware.vide.cli.utils.WebServiceException;
import com.vmware.vide.vlogbrowser.ws.model.LogFileResult;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCommand implements ICommandPlugin
{
    private final static Logger logger = LoggerFactory.getLogger(BaseCommand.class);

    /**
     * Width used by displayHelp; it is static, so one setting made through setConsoleColumns
     * applies to every command instance.
     */
    private static int consoleColumns = 80;

    /**
     * Filled by addOptions and the add...Option helpers, normally from a subclass constructor;
     * parseOptions can only recognise what is registered here before it runs.
     */
    protected Options options = new Options();

    /**
     * Null until init runs, so any method that prints must come after init.
     */
    protected InputStream in = null;
    protected PrintStream out = null;
    protected PrintStream err = null;

    protected final static String DEFAULT_SERVER_AND_PORT = "localhost:"
            + Constants.DEFAULT_LB_SERVER_PORT + "";

    /**
     * Starts as localhost with the default port; extractOptionValues may replace it and always
     * turns it into a URL that starts with http and ends in '/'.
     */
    protected String lbserver = DEFAULT_SERVER_AND_PORT;

    protected boolean verbose = false;

    // State maintained for later REST calls that need more info.
    protected LogFileResult resolvedCurrentLog = null;

    // Command Options
    protected String host = null;
    protected String project = null;
    protected String log = null;
    protected String path = null;
    protected String type = null;
    /**
     * Null means the matching check in checkCountEqualsValues is off; set only from a successfully
     * parsed integer option.
     */
    protected Integer failIfCountEqual = null;
    protected Integer failIfCountNotEqual = null;

    protected String user = null;
    protected String password = null;
    protected boolean allowPrompting = true;

    protected boolean isUsingHighlighting = true;

    /**
     * Set by each subclass constructor; getCommand returns it, and getCommandSyntax and the server
     * ping use it.
     */
    protected String thisCommand = null;
    protected String thisCmdLineSyntax = null;
    protected String thisDescriptionShort = null;
    protected String thisDescriptionLong = null;

    /**
     * Null until parseOptions succeeds; extractOptionValues and subclass overrides read it, so
     * parseOptions must run first.
     */
    protected CommandLine commandLine = null;

    /**
     * Created in extractOptionValues from the final lbserver value; resolveLog and the subclasses
     * send their server requests through it.
     */
    protected LogBrowserProxy logBrowserProxy = null;

    protected BaseCommand()
    {}

    protected void init(InputStream in, PrintStream out, PrintStream err)
    {
        this.in = in;
        this.out = out;
        this.err = err;
    }

    /**
     * Treats any os.name containing 'windows' in any letter case as Windows, e.g. 'Windows 10'.
     */
    protected boolean isWindowsHost()
    {
        String os = System.getProperty("os.name");
        os = os.toLowerCase();
        if (os.contains("windows"))
            return true;
        else
            return false;
    }

    /**
     * Escape codes are allowed only when highlighting was not turned off, the host is not Windows,
     * and the JVM has an interactive console; System.console() is null when there is no terminal,
     * e.g. with redirected streams, so piped output gets no escape codes.
     */
    protected boolean canEmitConsoleEscapeChars()
    {
        if (!isUsingHighlighting)
        {
            return false;
        }
        if (isWindowsHost())
        {
            // Windows OS does not use *nix escape color codes for console.
            return false;
        }
        if (System.console() != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Registers the options every command shares, the server address and the verbose flag;
     * subclasses override this, call super first, then add their own.
     */
    protected void addOptions()
    {
        options.addOption(
                null,
                Constants.OPTION_LB_SERVER,
                true,
                "The host name:port of the log browser server to connect to.  If not provided looks for env variable "
                        + Constants.ENV_LOG_BROWSER_SERVER
                        + ", then looks for server information in ~/.vmwb/vmwb-server/vmwb-server.properties, and lastly defaults to "
                        + DEFAULT_SERVER_AND_PORT + ".");

        options.addOption(Constants.OPTION_VERBOSE_SHORT, Constants.OPTION_VERBOSE, false,
                "Verbose display of results if available.");
    }

    protected int parseOptions(String[] args)
    {
        // A parse failure, such as an unknown option or a missing argument, is reported on err and
        // logged, and the caller gets EXIT_FAILURE.
        CommandLineParser parser = new PosixParser();
        try
        {
            commandLine = parser.parse(options, args);
        }
        catch (ParseException e)
        {
            err.println(Constants.ERROR_PREFACE + "While parsing arguments: " + e.getMessage());
            logger.error(e.getMessage(), e);
            return Constants.EXIT_FAILURE;
        }
        return Constants.EXIT_OK;
    }

    /**
     * Replaces the built-in default server with the one the proxy finds for this user, if any.
     */
    private void loadLbServerDefaults()
    {
        // NOTE: If this command line tool is being run on the same machine as
        // the installed
        // browser server then lets look up lbserver info.

        String url = LogBrowserProxy.getUserSpecificServerHostUrl();
        if (url != null)
        {
            lbserver = url;
        }
    }

    /**
     * Runs in a fixed order: flags, then the server address (stored default, then override, then
     * URL normalisation), then the proxy and its ping, then the remaining string options and the
     * two integer checks. The first integer option that fails to parse returns EXIT_FAILURE at
     * once, leaving the later fields unset.
     */
    protected int extractOptionValues()
    {
        String option;
        Integer intParm;

        // Extract input arguments

        if (commandLine.hasOption(Constants.OPTION_VERBOSE))
        {
            verbose = true;
        }

        if (commandLine.hasOption(Constants.OPTION_NO_HIGHLIGHT))
        {
            isUsingHighlighting = false;
        }
        
        // Must come before the override below, so a command line or VMLB_SERVER value wins over
        // the stored server info.
        loadLbServerDefaults();

        // Extract data

        option = getStringOptionFromCommandLineOrEnv(Constants.OPTION_LB_SERVER,
                Constants.ENV_LOG_BROWSER_SERVER, Constants.OPTION_LB_SERVER);
        if (option != null)
        {
            lbserver = option;
        }
        if (!lbserver.startsWith("http"))
        {
            lbserver = Constants.DEFAULT_SERVER_PROTOCOL + "://" + lbserver;
        }

        // Initialize port if it is not there...
        int firstColonIndex = lbserver.indexOf(':', 6); // find colon skipping 'http:'
        if (-1 == firstColonIndex)
        {
            lbserver = lbserver + ":" + Constants.DEFAULT_LB_SERVER_PORT.toString();
        }
        if (!lbserver.endsWith("/"))
        {
            lbserver = lbserver + "/";
        }

        if (verbose)
        {
            out.println("Using log browser server " + lbserver);
        }

        // A failed ping is only logged, so it does not stop the command here.
        logBrowserProxy = new LogBrowserProxy(lbserver);
        try
        {
            logBrowserProxy.pingServer(thisCommand);
        }
        catch (Exception e)
        {
            logger.error("Error trying to ping lbserver:", e);
        }

        option = getStringOptionFromCommandLineOrEnv(Constants.OPTION_PROJECT,
                Constants.ENV_LOG_BROWSER_PROJECT, Constants.OPTION_PROJECT);
        if (option != null)
        {
            project = option;
        }

        option = getStringOptionFromCommandLineOrEnv(Constants.OPTION_HOST,
                Constants.ENV_LOG_BROWSER_HOST, Constants.OPTION_HOST);
        if (option != null)
        {
            host = option;
        }

        // Passing null makes the helper log this under the option name; when neither source gives
        // a user, the account running the JVM is used.
        option = getStringOptionFromCommandLineOrEnv(Constants.OPTION_USER,
                Constants.ENV_LOG_BROWSER_USER, null);
        if (option != null)
        {
            user = option;
        }
        else
        {
            user = System.getProperty("user.name");
        }

        // The helper logs this value as '****'.
        option = getStringOptionFromCommandLineOrEnv(Constants.OPTION_PASSWORD,
                Constants.ENV_LOG_BROWSER_PASSWORD, null);
        if (option != null)
        {
            password = option;
        }

        option = getStringOptionFromCommandLineOrEnv(Constants.OPTION_LOG,
                Constants.ENV_LOG_BROWSER_LOG, Constants.OPTION_LOG);
        if (option != null)
        {
            log = option;
        }

        option = getStringOptionFromCommandLineOrEnv(Constants.OPTION_PATH,
                Constants.ENV_LOG_BROWSER_PATH, Constants.OPTION_PATH);
        if (option != null)
        {
            path = option;
        }

        option = getStringOptionFromCommandLineOrEnv(Constants.OPTION_TYPE,
                Constants.ENV_LOG_BROWSER_TYPE, Constants.OPTION_TYPE);
        if (option != null)
        {
            type = option;
        }

        // Each integer option is read only from the command line, never the environment; e.g.
        // '--fail_if_count_equal 0' sets failIfCountEqual to 0, while 'abc' makes parseInt throw
        // and the method return EXIT_FAILURE.
        option = null;
        if (commandLine.hasOption(Constants.OPTION_FAIL_IF_COUNT_EQUAL))
        {
            option = commandLine.getOptionValue(Constants.OPTION_FAIL_IF_COUNT_EQUAL);
            logger.info("Using " + Constants.OPTION_FAIL_IF_COUNT_EQUAL + "='{}' (via command line option)",
                    option);
            try
            {
                intParm = Integer.parseInt(option);
                failIfCountEqual = intParm;
            }
            catch (Exception e)
            {
                err.println(Constants.ERROR_PREFACE
                        + "While parsing argument for option " + Constants.OPTION_FAIL_IF_COUNT_EQUAL + ":"
                        + e.getMessage());
                return Constants.EXIT_FAILURE;
            }
        }
        option = null;
        if (commandLine.hasOption(Constants.OPTION_FAIL_IF_COUNT_NOT_EQUAL))
        {
            option = commandLine.getOptionValue(Constants.OPTION_FAIL_IF_COUNT_NOT_EQUAL);
            logger.info("Using " + Constants.OPTION_FAIL_IF_COUNT_NOT_EQUAL + "='{}' (via command line option)",
                    option);
             
            try
            {
                intParm = Integer.parseInt(option);
                failIfCountNotEqual = intParm;
            }
            catch (Exception e)
            {
                err.println(Constants.ERROR_PREFACE
                        + "While parsing argument for option " + Constants.OPTION_FAIL_IF_COUNT_NOT_EQUAL
                        + ":" + e.getMessage());
                return Constants.EXIT_FAILURE;
            }
        }

        return Constants.EXIT_OK;
    }

    /**
     * Looks up one value, command line first and environment second. A given option wins even when
     * the env variable is also set. An env variable that is unset or empty yields null, and null
     * tells the caller to keep its current default. optionName is only the label written to the
     * log and falls back to option; the password option's value is logged as '****' whichever
     * source it came from.
     */
    protected String getStringOptionFromCommandLineOrEnv(String option, String env, String optionName)
    {
        String value = null;

        if (optionName == null)
        {
            optionName = option;
        }

        // A null option skips the command line and goes straight to the env variable.
        if ((option != null) && commandLine.hasOption(option))
        {
            value = commandLine.getOptionValue(option);
            logger.info("Using {} '{}' (via command line option)", optionName,
                    Constants.OPTION_PASSWORD.equals(option) ? "****" : value);
        }
        else
        {
            if (env != null)
            {
                value = System.getenv(env);
                if ((value != null) && !value.isEmpty())
                {
                    logger.info("Using {} '{}' (via env variable)", optionName,
                            Constants.OPTION_PASSWORD.equals(option) ? "****" : value);
                }
                else
                {
                    value = null;
                }
            }
        }

        return value;
    }

    /**
     * Applies the fail-if checks to a result count, the equality check first. E.g. with
     * failIfCountEqual 0, a count of 0 fails; with failIfCountNotEqual 3, a count of 5 fails; with
     * both null, every count passes. A null count fails only the not-equal check, and only when
     * that check is set.
     */
    int checkCountEqualsValues(Integer count)
    {
        if ((failIfCountEqual != null) && failIfCountEqual.equals(count))
        {
                err.println("ERROR: Count " + count + " is equal to "
                        + Constants.OPTION_FAIL_IF_COUNT_EQUAL + " value " + this.failIfCountEqual + ".");
                return Constants.EXIT_FAILURE;
        }
        if ((failIfCountNotEqual != null) && !failIfCountNotEqual.equals(count))
       {
           err.println("ERROR: Count " + count + " is not equal to "
                   + Constants.OPTION_FAIL_IF_COUNT_NOT_EQUAL + " value " + this.failIfCountNotEqual + ".");
           return Constants.EXIT_FAILURE;
        }

        return Constants.EXIT_OK;
    }

    /**
     * Parse, then extract, stopping at the first status that is not OK; extraction reads the
     * parsed commandLine, so this order is required.
     */
    protected int handleOptions(String[] args)
    {
        int status;

        status = parseOptions(args);
        if (status != Constants.EXIT_OK)
        {
            return status;
        }
        status = extractOptionValues();
        if (status != Constants.EXIT_OK)
        {
            return status;
        }

        return Constants.EXIT_OK;
    }

    /**
     *
     * @see com.vmware.vide.cli.core.ICommandPlugin#getCommand()
     */
    @Override
    public String getCommand()
    {
        return thisCommand;
    }

    /**
     *
     * @see com.vmware.vide.cli.core.ICommandPlugin#getCommandSyntax()
     */
    @Override
    public String getCommandSyntax()
    {
        // Built on the first call and cached, e.g. 'vmwb-lbcli count [options]' for the count
        // command, unless a subclass set its own syntax first.
        if (thisCmdLineSyntax == null)
        {
            thisCmdLineSyntax = Constants.COMMAND_EXECUTABLE + " " + thisCommand + " [options]";
        }

        return thisCmdLineSyntax;
    }

    /**
     *
     * @see com.vmware.vide.cli.core.ICommandPlugin#getCommandDescriptionShort()
     */
    @Override
    public String getCommandDescriptionShort()
    {
        return thisDescriptionShort;
    }

    /**
     *
     * @see com.vmware.vide.cli.core.ICommandPlugin#getCommandDescriptionLong()
     */
    @Override
    public String getCommandDescriptionLong()
    {
        // Falls back to the short description when no long one was set.
        if (thisDescriptionLong != null)
        {
            return thisDescriptionLong;
        }
        return this.getCommandDescriptionShort();
    }

    /**
     *
     * @see com.vmware.vide.cli.core.ICommandPlugin#displayHelp(java.io.PrintStream)
     */
    @Override
    public void displayHelp(PrintStream out)
    {
        // HelpFormatter writes through a PrintWriter wrapping out; the flush below makes the text
        // reach out before the method returns.
        HelpFormatter formatter = new HelpFormatter();
        PrintWriter pw = new PrintWriter(out);
        int columns = getConsoleColumns();
        // E.g. 80 columns gives 78, which is already even, while 81 gives 79 and then 78.
        columns = (columns - 2); // off edge by 2 to cover truncation.
        columns = columns - (columns % 2); // Width must be an even number.
        formatter.printHelp(pw, columns, this.getCommandSyntax(), this.getCommandDescriptionLong(),
                this.options, 0, 1, null);
        pw.flush();
    }

    /**
     * Common method for writing common error messages to stderr
     * 
     * @param preface
     * @param exception
     * @param logIt
     */
    protected void printExceptionToErrorStream(String preface, Exception exception, boolean logIt)
    {
        // Every message starts with ERROR_PREFACE, followed by the preface when one is given.
        StringBuffer buffer = new StringBuffer(Constants.ERROR_PREFACE);

        if (preface != null)
        {
            buffer.append(preface);
        }

        // Web service errors get extra detail: in verbose mode the operation and status code go
        // before the message, and any details go after it.
        if (exception instanceof WebServiceException)
        {
            WebServiceException webEx = (WebServiceException) exception;

            if (verbose)
            {
                buffer.append("In call to ");
                buffer.append(webEx.getOperation());
                buffer.append(" server returned " + webEx.getStatusCode() + "\n");
            }

            buffer.append(webEx.getMessage());

            if (verbose)
            {
                String details = webEx.getDetails();
                if (details != null)
                {
                    buffer.append("\n");
                    buffer.append(details);
                }
            }

            String bufStr = buffer.toString();
            err.println(bufStr);

            if (logIt)
            {
                // When the console message was brief, a separate full record with operation,
                // status, message and details is built for the log, so the log gets the same
                // detail whatever the verbose setting.
                if (!verbose)
                {
                    buffer = new StringBuffer(Constants.ERROR_PREFACE);
                    buffer.append("Operation=");
                    buffer.append(webEx.getOperation());
                    buffer.append("\nServer returned=" + webEx.getStatusCode());
                    buffer.append("\nMessage=");
                    buffer.append(webEx.getMessage());

                    String details = webEx.getDetails();
                    if (details != null)
                    {
                        buffer.append("\nDetails=");
                        buffer.append(details);
                        buffer.append("\n");
                    }

                    logger.error(buffer.toString(), exception);
                }
                else
                {
                    logger.error(bufStr, exception);
                }
            }

        }
        else
        {
            // Any other exception shows only its message after the prefix and preface.
            buffer.append(exception.getMessage());
            String bufStr = buffer.toString();
            err.println(bufStr);

            if (logIt)
            {
                logger.error(bufStr, exception);
            }
        }

    }

    /**
     * Each add...Option helper registers one option that subclasses choose in their addOptions;
     * extractOptionValues reads them by their long names.
     */
    protected void addHostOption()
    {
        options.addOption(
                Constants.OPTION_HOST_SHORT,
                Constants.OPTION_HOST,
                true,
                "The host name of remote machine to retrieve logs from.  If not provided looks for env variable "
                        + Constants.ENV_LOG_BROWSER_HOST + ", and then defaults to localhost.");
    }

    protected void addProjectOption()
    {
        options.addOption(Constants.OPTION_PROJECT_SHORT, Constants.OPTION_PROJECT, true,
                "The name of the project.  If not provided looks for env variable "
                        + Constants.ENV_LOG_BROWSER_PROJECT + ".");
    }

    protected void addLogOption()
    {
        options.addOption(Constants.OPTION_LOG_SHORT, Constants.OPTION_LOG, true,
                "The name of the log.  If not provided looks for env variable "
                        + Constants.ENV_LOG_BROWSER_LOG + ".");

    }

    protected void addTypeOption()
    {
        options.addOption(null, Constants.OPTION_TYPE, true,
                "The name of the log type to use.");
    }

    protected void addNoHighlightOption()
    {
       options.addOption(null, Constants.OPTION_NO_HIGHLIGHT, false,
                "Disable usage of terminal escape codes to highlight find results and keywords.");
    }

    protected void addFailIfCountEqualOption()
    {
        options.addOption(null, Constants.OPTION_FAIL_IF_COUNT_EQUAL , true,
                "Optional integer argument to check resulting line count against.  If the count "
                        + "is equal to this number the command fails.  "
                        + "Mutually exclusive with the " + Constants.OPTION_FAIL_IF_COUNT_NOT_EQUAL + " option.");
    }

    protected void addFailIfCountNotEqualOption()
    {
        options.addOption(null, Constants.OPTION_FAIL_IF_COUNT_NOT_EQUAL , true,
                "Optional integer argument to check resulting line count against.  If the count "
                        + "is NOT equal to this number the command fails. "
                        + "Mutually exclusive with the " + Constants.OPTION_FAIL_IF_COUNT_EQUAL + " option.");
    }

    protected void addUserOption()
    {
        options.addOption(null, Constants.OPTION_USER, true,
                "User name to use for the connection.");
    }

    protected void addPasswordOption()
    {
        options.addOption(null, Constants.OPTION_PASSWORD, true,
                "Explicitly supplied password to use for the connection.");
    }

    public static int getConsoleColumns()
    {
        return consoleColumns;
    }

    /**
     * Changes the help width for every command, since the field is static.
     */
    public static void setConsoleColumns(int consoleColumns)
    {
        BaseCommand.consoleColumns = consoleColumns;
    }

    /**
     * This routine will take a full path file string that may or may not have a tilde '~' in it
     * and return a file object that contains the fully 'resolved' path.
     * 
     * @param pathedFileName
     * @return
     */
    public static File resolveFile(String pathedFileName)
    {
        // Only a leading '~' is replaced, by user.home or, if that is unset or empty, by the HOME
        // env variable; e.g. '~/logs/a.log' with home '/home/u' becomes '/home/u/logs/a.log'. A
        // tilde anywhere else is left as it is.
        File file = null;

        if (pathedFileName.indexOf('~') == 0)
        {
            String homeDir = System.getProperty("user.home");
            if ((homeDir == null) || homeDir.isEmpty())
            {
                homeDir = System.getenv("HOME");
            }
            pathedFileName = homeDir + pathedFileName.substring(1);
        }

        file = new File(pathedFileName);
        return file;
    }

    /**
     * Replaces the user's project and log patterns with the exact names of the one log they
     * resolve to, and keeps that log in resolvedCurrentLog; any resolution failure propagates to
     * the caller.
     */
    protected void resolveProjectAndLog() throws Exception
    {
        // Pattern matching is allowed here, so a partial log name can still resolve.
        boolean exactMatchOnly = false;
        resolvedCurrentLog = resolveLog(this.project, this.host, this.log, exactMatchOnly);
        project = resolvedCurrentLog.getProject();
        log = resolvedCurrentLog.getName();
    }
    
    protected LogFileResult resolveLog(
            final String projectNamePattern,
            final String hostPrefix,
            final String logNamePattern,
            final boolean exactMatchOnly)
            throws Exception
    {
        LogFileResult matchingLog;

        // Fetches the full list from the server on each call and filters it locally.
        List<LogFileResult> projectList = logBrowserProxy.getProjectList();
        List<LogFileResult> matches = resolveLogs(projectList, projectNamePattern, hostPrefix,
                logNamePattern, exactMatchOnly);

        // Exactly one match is required: no match and several matches both throw, and the second
        // case lists each candidate's project and log so the user can narrow the patterns.
        if (matches.size() == 0)
        {
            String error = "Project='" + projectNamePattern
                    + "' log='" + logNamePattern + "' did not resolve to any known logs.";
            throw new Exception(error);
        }
        else if (matches.size() != 1)
        {
            StringBuilder buff = new StringBuilder();
            buff.append("Project='");
            buff.append(projectNamePattern);
            buff.append("' log='");
            buff.append(logNamePattern);
            buff.append("' resolved to multiple different resources.  It could be:\n");
            Iterator<LogFileResult> i = matches.iterator();
            while (i.hasNext())
            {
                LogFileResult l = i.next();
                buff.append("  project=");
                buff.append(l.getProject());
                buff.append(" log=");
                buff.append(l.getName());
                buff.append("\n");
            }
            String error = buff.toString();
            throw new Exception(error);
        }
        else
        {
            matchingLog = matches.get(0);
        }

        return matchingLog;
    }

    /**
     * <p>
     * This routine does a resolution of project and logs based on the list of logs that you
     * pass it as projectList. It will first attempt to match project name to project in list. It
     * then attempts to match host name to a log name part. If logName is supplied the match will
     * also compare it to the actual log name of a matching project/log.
     * </p>
     * 
     * @param projectList A list of LogFileResult. This list typically comes from a prior
     *            call to LogBrowserProxy.getProjectList();
     * @param projectNamePattern The name of the project to match. It can be a full name match or a
     *            pattern string.
     * @param hostName The host name you wish to match within the project log names.
     * @param logName Usually null, this parameter will not be used unless it is not null.
     * @param exactMatchOnly If true the matching is done 'exactly', otherwise it is done using
     *            non-sensitive case pattern matches.
     * @return the List<LogFileResult> that matches the input criteria.
     */
    protected List<LogFileResult> resolveLogs(
            List<LogFileResult> projectList,
            final String projectNamePattern,
            final String hostName,
            final String logName,
            final boolean exactMatchOnly)
    {
        List<LogFileResult> matches = new ArrayList<LogFileResult>(1);
        Iterator<LogFileResult> i;
        LogFileResult l;
        String logNamePattern = null;

        // The log name becomes a case-insensitive contains pattern, e.g. 'Vpxd' gives '.*vpxd.*',
        // which matches 'vpxd-1.log'; its characters act as regular expression syntax, not as
        // literal text.
        if (logName != null)
        {
            logNamePattern = ".*" + logName.toLowerCase() + ".*";
        }

        if (projectList != null)
        {
            i = projectList.iterator();
            while (i.hasNext())
            {
                l = i.next();

                if (projectNamePattern != null)
                {
                    // String.matches needs the whole project name to match, so 'prod' does not
                    // match 'prod-east' but 'prod.*' does.
                    if (!l.getProject().matches(projectNamePattern))
                    {
                        continue;
                    }
                }

                String name = l.getName();
                // With a null logName this is never true, since equals(null) returns false.
                if (name.equals(logName))
                {
                    // An exact log name match is taken regardless of the host name.
                    matches.add(l);
                    continue;
                }
                else if (hostName != null && !hostName.isEmpty())
                {
                    // The host check is a case-sensitive substring test on the log name.
                    if (!name.contains(hostName))
                    {
                        continue;
                    }
                }

                // In exact mode only the exact log name match above can add an entry.
                if (exactMatchOnly)
                {
                    continue;
                }
                else if (logNamePattern != null)
                {
                    if (name.toLowerCase().matches(logNamePattern))
                    {
                        matches.add(l);
                    }
                }
                else
                {
                    // If logName is null and we have a project match, we will take it as a project
                    // match only.
                    matches.add(l);
                }
            }
        }

        // An empty list, never null, when projectList is null or nothing matches.
        return matches;
    }

}
