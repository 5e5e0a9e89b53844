package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.cli.utils.ConsoleUtils;
import com.vmware.vide.cli.utils.WebServiceException;
import com.vmware.vide.vlogbrowser.ws.model.DownloadRequest;
import com.vmware.vide.vlogbrowser.ws.model.LogFileResult;
import com.vmware.vide.vlogbrowser.ws.model.TargetType;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command-handler for the "download" command.
 */
public class DownloadCommand extends BaseCommand {
    private static final Logger logger = LoggerFactory.getLogger(DownloadCommand.class);
    /**
     * Set from the option or environment during option parsing, and replaced if the user is
     * prompted for a host type.
     */
    protected String htype=null;
    /**
     * Cache filled on first use, so the service is asked for target types at most once per command
     * instance.
     */
    private Set<String> allowableTargetTypesSet = null;
    private String[] types = null;
    private static final String COMMAND_DESCRIPTION_SHORT =
        "Download and analyze log file(s) from the given host.";
    private static final String COMMAND_DESCRIPTION_LONG =
        "Download and analyze log file(s) from the given host.  You may give as many instances of " +
        "the --type option as you wish, or optionally may specify --type=all to download all " +
        "available log types.";

    /**
     * Constructor
     */
    public DownloadCommand() {
        super();
        this.thisCommand = "download";
        this.thisDescriptionShort = COMMAND_DESCRIPTION_SHORT;
        this.thisDescriptionLong = COMMAND_DESCRIPTION_LONG;
        this.thisCmdLineSyntax = "vmwb-lbcli " + thisCommand + " [options] + [<path on host to scan for log files>]";
        addOptions();
    }

    /**
     * Get the allowable set of target types for this Log Browser instance.
     * @return A set of allowable target types.
     * @throws WebServiceException
     */
    protected Set<String> getAllowableTargetTypes() throws WebServiceException {
        // "localhost" is always allowed, plus the id of every target type that supports file
        // system access.
        if (this.allowableTargetTypesSet == null) {
            List<TargetType> allowableTargetTypesList = this.logBrowserProxy.getTargetTypes();
            this.allowableTargetTypesSet = new HashSet<String>();
            this.allowableTargetTypesSet.add("localhost");
            for (TargetType tt : allowableTargetTypesList) {
                if (tt.isFileSystemSupported()) {
                    this.allowableTargetTypesSet.add(tt.getId());
                }
            }
        }
        return this.allowableTargetTypesSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int handleCommand(String[] args, InputStream in, PrintStream out, PrintStream errOut) {
        super.init(in, out, errOut);
        int rc = handleOptions(args);
        if (rc != 0) {
            return rc;
        }

        try {
            // Host and project are checked here rather than while parsing options; the outer catch
            // turns these into return code 1.
            if (this.host == null) {
                throw new IllegalArgumentException("Option 'host' must be provided.");
            }
            if (this.project == null) {
                throw new IllegalArgumentException("Option 'project' must be provided.");
            }

            // One request is built and then changed in place before each retry, so earlier answers
            // are kept.
            DownloadRequest tdr = new DownloadRequest();
            tdr.setHostName(this.host);
            tdr.setLogxTypes(this.types);
            tdr.setPrjName(this.project);
            tdr.setUserName(this.user);
            tdr.setPassword(this.password);
            tdr.setHostType(this.htype);
            tdr.setPath(this.path);

            boolean goAgain;

            // Each failure that names a missing host type, user or password prompts for it and
            // retries. Answers can chain across several attempts, and there is no retry limit
            // while the user keeps giving non-empty input.
            do {
                goAgain = false;
                LogFileResult[] retval = null;

                try {
                    logger.info("Attempting download");
                    retval = this.logBrowserProxy.download(tdr);
                    // Thrown as a plain Exception, so the outer catch handles it and no prompting
                    // happens.
                    if (retval == null) {
                        throw new Exception("Download returned null");
                    }

                    out.println("Loaded " + retval.length + " log file types to project " + this.project + ":");
                    for (LogFileResult flr : retval) {
                        // The type is left-aligned and padded to 24 characters.
                        out.printf("    %-24s %s\n", flr.getType(), flr.getName());
                    }
                } catch (WebServiceException wse) {

                    if (!this.allowPrompting) {
                        // Don't allow prompting.  Just dump the exception and get out.
                        printExceptionToErrorStream(null, wse, true);
                        return 1; // don't go again.  This is the end.
                    }
                    logger.error("While trying download:" + wse.getMessage(), wse);


                    // Checked in this order, so a message containing several of the phrases only
                    // prompts for the first match.
                    if (isNeedsHostTypeException(wse)) {
                        // A failure fetching target types here propagates to the outer catch and
                        // returns 1.
                        String allowableTargetTypes = StringUtils.join(getAllowableTargetTypes().toArray(), ",");
                        out.println("You must enter the host type for this connection.  Allowable values include " + allowableTargetTypes);
                        out.flush();

                        this.htype = ConsoleUtils.readString("Enter host type:");

                        // Null input or a blank answer leaves goAgain false, so the original error
                        // is printed.
                        if (this.htype != null) {
                            this.htype = this.htype.trim();
                            if (!this.htype.isEmpty()) {
                                logger.info("Going to try again with htype '{}'", this.htype);
                                tdr.setHostType(this.htype);
                                goAgain = true;
                            }
                        }
                    } else if (isNeedsUserException(wse)) {
                        this.user = ConsoleUtils.readString("Enter user name:");
                        if (this.user != null) {
                            this.user = this.user.trim();
                            if (!this.user.isEmpty()) {
                                logger.info("Going to try again with user name '{}'", this.user);
                                tdr.setUserName(this.user);
                                goAgain = true;
                            }
                        }
                    } else if (isNeedsPasswordException(wse)) {
                        // get the user name
                        String msg = wse.getMessage();
                        // The user name is the text between "user name '" and the next quote, e.g.
                        // "... user name 'root' ..." gives root. Without the marker, un stays null
                        // and the prompt shows it as such.
                        String userNameMarker = "user name '";
                        String un = null;
                        int userNameStart = msg.indexOf(userNameMarker);
                        if (userNameStart != -1) {
                            un = msg.substring(userNameStart + userNameMarker.length(), msg.indexOf("'", userNameStart + userNameMarker.length()));
                        }
                        this.password = ConsoleUtils.readPassword("Enter password for user '" + un + "':");
                        if (this.password != null) {
                            // Leading and trailing spaces are dropped from the password, and a
                            // blank password ends the command.
                            this.password = this.password.trim();
                            if (!this.password.isEmpty()) {
                                logger.info("Going to try again with the entered password");
                                tdr.setPassword(this.password);
                                goAgain = true;
                            }
                        }
                    }

                    if (!goAgain) {
                        // We didn't get what we needed from the user.
                        printExceptionToErrorStream(null, wse, true);
                        return 1;
                    }
                }
            } while (goAgain);
        } catch (Exception e) {
            printExceptionToErrorStream(null, e, true);
            return 1;
        }

        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addOptions() {
        super.addOptions();
        addHostOption();
        addProjectOption();
        addTypeOption();
        addUserOption();
        addPasswordOption();
        // Only path and htype are declared here; the other options come from the shared helpers.
        this.options.addOption(null, "path",  true, "Optional path for the directory to scan for log files.  If " +
                                                    "provided, this value overrides the default location(s) normally scanned for the given log type.");
        this.options.addOption(null, "htype", true, "The type of the given host.");
    }

    /**
     * Parse the command-line arguments' values.
     * @return Non-zero return-code upon error, otherwise zero.
     */
    @Override
    protected int extractOptionValues() {
        int rc = super.extractOptionValues();
        if (rc != 0) {
            return rc;
        }
        // Null when no --type option is given, and passed to the request unchanged.
        this.types = this.commandLine.getOptionValues("type");

        // Get and validate the value provided for --htype option.
        String htypeStr = getStringOptionFromCommandLineOrEnv("htype", "VMLB_HOST_TYPE", null);
        if (htypeStr != null) {
            this.htype = htypeStr;
            Set<String> allowableTargetTypes;
            try {
                // Validation needs a call to the service, so an unreachable service fails option
                // parsing, but only when a host type was given.
                allowableTargetTypes = getAllowableTargetTypes();
            } catch (Exception e) {
                String msg = "While parsing argument for option htype, unable to get allowable target types: ";
                printExceptionToErrorStream(msg, e, true);
                return 1;
            }
            // Case-sensitive exact match against the allowed ids.
            if (!allowableTargetTypes.contains(this.htype)) {
                String validValues = StringUtils.join(allowableTargetTypes.toArray(), ",");
                this.err.println("ERROR: While parsing argument for option htype: value must be one of " + validValues + ".");
                return 1;
            }
        }

        return 0;
    }

    /**
     * Determines whether or not the given WebServiceException indicates
     * that a host type needs to be provided in order to connect to a given remote
     * system.
     * @param wse
     * @return True if we're dealing with a "host type needed" exception, otherwise false.
     */
    private boolean isNeedsHostTypeException(WebServiceException wse) {
        if (wse == null) {
            return false;
        }

        String msg = wse.getMessage();

        // A null message is never treated as this kind of error. Matching is a case-sensitive
        // substring search.
        if (msg != null) {
            if (msg.indexOf("host type") != -1) {
                // Relies on the exception message text to see if a host type is needed.
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether or not the given WebServiceException indicates
     * that we're trying to connect to a remote host without a user name.
     * @param wse
     * @return True if we're dealing with a "need user name" exception, otherwise false.
     */
    private boolean isNeedsUserException(WebServiceException wse) {
        if (wse == null) {
            return false;
        }

        String msg = wse.getMessage();

        // A null message is never treated as this kind of error. Matching is a case-sensitive
        // substring search.
        if (msg != null) {
            if (msg.indexOf("user name needs to be supplied") != -1) {
                // Relies on the exception message text to see if we need a user.
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether or not the given WebServiceException indicates
     * that we're trying to connect to a remote host without a password.
     * @param wse
     * @return True if we're dealing with a "need password" exception, otherwise false.
     */
    private boolean isNeedsPasswordException(WebServiceException wse) {
        if (wse == null) {
            return false;
        }

        String msg = wse.getMessage();

        // A null message is never treated as this kind of error. Matching is a case-sensitive
        // substring search.
        if (msg != null) {
            if (msg.indexOf("password needs to be supplied") != -1) {
                // Relies on the exception message text to see if we need a password.
                return true;
            }
        }
        return false;
    }
}
