/*
 * Reads a project, a log and an optional --time value from the command line, then asks the log
 * browser proxy to adjust that log's timestamps by that value. handleCommand first runs init and
 * option handling, then resolves the project and log, and only then calls adjustTime. Any
 * exception from resolving or adjusting is printed to the error stream and turns into exit code 1.
 */
package com.vmware.vide.vlogbrowser.cli;

import java.io.InputStream;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The 'adjust' command.
 *
 */
public class AdjustCommand extends BaseCommand {

   private static final Logger logger = LoggerFactory.getLogger(AdjustCommand.class);

   private static final String COMMAND_DESCRIPTION =
         "Adjust log entry timestamps by the specified time value.";

   /**
    * Stays null unless --time is given, and is then passed to adjustTime as null; verbose output
    * reports that case as removing the adjustment.
    */
   private String adjustment = null;

   public AdjustCommand() {
      thisCommand = "adjust";
      thisDescriptionShort = COMMAND_DESCRIPTION;
      addOptions();
   }

   @Override
   public int handleCommand(String[] argv, InputStream in, PrintStream out,
         PrintStream err) {
      super.init(in, out, err);
      // A nonzero code from option handling ends the command before any project or log is
      // resolved.
      int retVal = handleOptions(argv);
      if (retVal != 0) {
         return retVal;
      }

      try {
         resolveProjectAndLog();

         if (verbose) {
            if (adjustment != null) {
               out.println("Applying time adjustment of " + adjustment);
            } else {
               out.println("Removing time adjustment");
            }
         }
         logBrowserProxy.adjustTime(project, log, adjustment);
      } catch (Exception e) {
         printExceptionToErrorStream(null, e, true);
         return 1;
      }

      return 0;

   }

   @Override
   protected void addOptions() {
      super.addOptions();

      addProjectOption();
      addLogOption();

      // The value is kept as raw text; nothing here checks its format, so a malformed value only
      // fails later, inside adjustTime.
      options.addOption(null, "time", true,
            "Time adjustment to apply to all timestamps in the given project/log.");
   }

   @Override
   protected int extractOptionValues() {
      // The parent's options are read first, and a nonzero result from them stops this method
      // before --time is looked at.
      int retVal = super.extractOptionValues();
      if (retVal != 0) {
         return retVal;
      }

      if (commandLine.hasOption("time")) {
         adjustment = commandLine.getOptionValue("time");
         if (logger.isInfoEnabled()) {
            logger.info("Using adjustment '{}' (via command line option)",
                        adjustment);
         }
      }

      return 0;
   }

}
