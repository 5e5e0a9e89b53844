/*
 * Implements the delete subcommand. After option parsing, the project, host and log options are
 * resolved against the proxy's project list into LogFileResult entries, and each entry is deleted
 * through the proxy with one printed line per log. Any exception stops the loop, is printed, and
 * gives code 1. Logs that were deleted before the failure stay deleted.
 */
package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.vlogbrowser.ws.model.LogFileResult;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command-handler for the "delete" command.
 */
public class DeleteCommand extends BaseCommand {

    private static final Logger logger = LoggerFactory.getLogger(DeleteCommand.class);
    private static final String COMMAND_DESCRIPTION_SHORT = "Delete cached log content.";
    private static final String COMMAND_DESCRIPTION_LONG = "Delete cached log content for the specified project." +
                        " You may optionally specify the host and particular log types for more granular deletion.";

    /**
     * Constructor
     */
    public DeleteCommand() {
        super();
        this.thisCommand = "delete";
        this.thisDescriptionShort = COMMAND_DESCRIPTION_SHORT;
        this.thisDescriptionLong = COMMAND_DESCRIPTION_LONG;
        addOptions();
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
            // resolveLogs does the matching. An empty result deletes nothing and still returns 0.
            List<LogFileResult> logsToDelete = resolveLogs(this.logBrowserProxy.getProjectList(),
                                                           this.project,
                                                           this.host,
                                                           this.log,
                                                           false);

            for (LogFileResult lfr : logsToDelete) {
                String project = lfr.getProject();
                String logName = lfr.getName();
                out.println("Deleting project='" + project + "' log='" + logName + "'");
                // Project and log name come from each resolved entry, but host is always the
                // command-line value, which is null if the option was not given.
                this.logBrowserProxy.delete(project, this.host, logName);
            }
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
        // Registers the base options plus project, host and log. None of them is checked as
        // required in this class.
        super.addOptions();
        addProjectOption();
        addHostOption();
        addLogOption();
    }
}
