/*
 * Implements the count command, which prints how many log entries the server reports for one
 * resolved project and log. handleCommand runs init, then option parsing and extraction, where
 * --nofilter switches to the unfiltered count. It then resolves the project and log patterns to
 * exactly one log, fetches the count through the proxy, applies the fail-if checks, and only then
 * prints the number. Each failure path returns a non-OK status, and every path shown writes a
 * message to the error stream.
 */
package com.vmware.vide.vlogbrowser.cli;

import java.io.InputStream;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountCommand extends BaseCommand
{
    private final static Logger logger = LoggerFactory.getLogger(CountCommand.class);

    private final static String COMMAND_DESCRIPTION = 
            "Print the number of log entries currently filtered in.";

    // Command Options
    private boolean useFilter = true;

    /**
     * Options are registered here, so help and parsing see them before handleCommand runs.
     */
    public CountCommand()
    {
        thisCommand = Constants.COMMAND_COUNT;
        thisDescriptionShort = COMMAND_DESCRIPTION;
        this.addOptions();
    }
    

    /**
     *
     * @see com.vmware.vide.vlogbrowser.cli.BaseCommand#handleCommand(java.lang.String[],
     *      java.io.InputStream, java.io.PrintStream, java.io.PrintStream)
     */
    @Override
    public int handleCommand(String[] args, InputStream in, PrintStream out, PrintStream err)
    {
        super.init(in, out, err);

        int status = this.handleOptions(args);
        // 0 is EXIT_OK.
        if (status != 0)
        {
            return status;
        }

        try
        {
            this.resolveProjectAndLog();

            // resolveProjectAndLog has replaced project and log with exact names, so the server is
            // asked about a single known log.
            Integer count = logBrowserProxy.getCount(project, log, useFilter).getNumEntries();
            
            // A failed check returns before printing, so nothing is written to out.
            status = this.checkCountEqualsValues(count);
            if (0 != status)
            {
            	return status;
            }

            out.println(count.toString());
        }
        catch (Exception e)
        {
            // Catches both resolution failures (no match or several matches) and server errors,
            // printing and logging them.
            printExceptionToErrorStream(null, e, true);
            return Constants.EXIT_FAILURE;
        }

        return Constants.EXIT_OK;
    }

    /**
     *
     * @see com.vmware.vide.vlogbrowser.cli.BaseCommand#addOptions()
     */
    @Override
    protected void addOptions()
    {
        super.addOptions();

        addProjectOption();
        addLogOption();
        addFailIfCountEqualOption();
        addFailIfCountNotEqualOption();

        // A flag without an argument; only its presence matters.
        this.options.addOption(null, Constants.OPTION_NO_FILTER, false,
                "If given, the returned count is the unfiltered count.  By default it is the " +
                "currently filtered count.");

    }

    /**
     *
     * @see com.vmware.vide.vlogbrowser.cli.BaseCommand#extractOptionValues()
     */
    @Override
    protected int extractOptionValues()
    {
        // The base values, including the proxy, are set first, and a base failure returns before
        // nofilter is read.
        int status = super.extractOptionValues();
        if (status != Constants.EXIT_OK)
        {
            return status;
        }

        if (commandLine.hasOption(Constants.OPTION_NO_FILTER))
        {
            useFilter = false;
            logger.info("Use filter={} (via command line option)", useFilter);
        }

        return Constants.EXIT_OK;
    }

}
