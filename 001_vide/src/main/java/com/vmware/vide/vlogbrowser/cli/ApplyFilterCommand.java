/*
 * Builds and applies a log filter from the command line. Option values are read into fields by
 * extractOptionValues, and handleCommand then uses them. The query text comes from the non-option
 * arguments joined with spaces, or from the VMLB_PATTERN environment variable when there are none.
 * handleCommand then takes one of three paths in order: --remove, then a query string (sent as a
 * raw keyword or parsed and saved as a named filter), then a bare --name that applies an existing
 * filter. Every failure, including missing input, is printed to the error stream and returns 1.
 */
package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.cli.utils.JaxbUtils;
import com.vmware.vide.vlogbrowser.ws.model.FilterResult;

import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The filter command.
 *
 */
public class ApplyFilterCommand extends BaseCommand {

   private static final Logger logger = LoggerFactory.getLogger(ApplyFilterCommand.class);

   private static final String QUERY_STRING_ARGUMENT = "<filter query string>";

   private static final String COMMAND_DESCRIPTION_SHORT =
         "Apply a filter to the specified log.";

   private static final String COMMAND_DESCRIPTION_LONG =
         "\n"
               + COMMAND_DESCRIPTION_SHORT
               + "  The filter can be a previously defined filter via the 'name' option, a simple keyword via the 'keyword' option, or "
               + "a complex expression if provided by the optional "
               + QUERY_STRING_ARGUMENT
               + " argument.  Note that the complex expressions can be any number of two argument logical expressions in parenthesis "
               + "joined by '&&' (logical AND) or '||' (logical OR).  The expressons themselves are  assumed to be simple keywords "
               + "by default, but can also be regular expressions.  "
               + "A regular expression is denoted by surrounding pairs of '@' characters.  "
               + "If you need to search for an embedded @ char in your regex, it must be double escaped, e.g. \"@[a-z]+\\\\@@\" "
               + "to search for any number of characters followed by an @.  Note that the standard rules of the shell apply "
               + "to the typed expression, so if you have &&,||, or ( ) in your expression, you must surround the expression with "
               + "double quotes (which allows the shell to substitute variables if you wish) or single quotes (which disallows any substitution)."
               + "\nExamples:\n"
               + "Apply a pre-existing filter named 'BOB' to the vmkernel log:\n"
               + ">    vmwb-lbcli "
               + "filter -l"
               + "kernel"
               + " --name=BOB\n"
               + "Filter on a simple case independent keyword looking for 'exception':\n"
               + ">    vmwb-lbcli "
               + "filter -l"
               + "kernel"
               + " --keyword=\"exception\"\n"
               + "Create a complex filter looking for any log entry matching regex cpu.*5 and keywords failure or Failure':\n"
               + ">    vmwb-lbcli "
               + "filter -l"
               + "kernel"
               + "  \"@cpu.*5@ && (failure || Failure)\"\n"
               + "Create a complex filter with a regex that contains a nested @ character:\n"
               + ">    vmwb-lbcli "
               + "filter -l"
               + "kernel"
               + "  @cpu.*5\\\\@vmware@\n>\n";

   /**
    * Set from --name; on the parsed-query path it is overwritten with the generated name when
    * --name was not given.
    */
   private String filterName = null;
   private boolean isKeyword = false;
   /**
    * Raw text of --around; it stays null when the option is absent and is passed on unchanged.
    */
   private String around = null;
   private boolean remove = false;

   public ApplyFilterCommand() {
      thisCommand = "filter";
      thisDescriptionShort = COMMAND_DESCRIPTION_SHORT;
      thisDescriptionLong = COMMAND_DESCRIPTION_LONG;
      thisCmdLineSyntax =
            "vmwb-lbcli " + thisCommand + " [options] [" + QUERY_STRING_ARGUMENT
                  + "]";
      addOptions();
   }

   @Override
   public int handleCommand(String[] argv, InputStream in, PrintStream out,
         PrintStream err) {
      super.init(in, out, err);
      int retVal = handleOptions(argv);
      if (retVal != 0) {
         return retVal;
      }

      String filterString = null;
      // extract the filter query string
      String[] nonoptionArgs = commandLine.getArgs();
      // Only when there are no positional arguments is the environment consulted, so a query typed
      // on the command line always wins over VMLB_PATTERN.
      if (nonoptionArgs == null || nonoptionArgs.length == 0) {
         // look for environment variable
         String pattern = System.getenv("VMLB_PATTERN");
         if (pattern != null) {
            filterString = pattern;
            if (logger.isInfoEnabled())
               logger.info(
                           "filter using pattern '{}' from env var '{}'",
                           filterString, "VMLB_PATTERN");
         }
      } else { // OK, there's a query string in the command line
         // For example, the unquoted arguments "@cpu.*5@", "&&", "(failure", "||" and "Failure)"
         // rejoin to "@cpu.*5@ && (failure || Failure)".
         filterString = StringUtils.join(nonoptionArgs, ' ');
      }

      try {
         resolveProjectAndLog();

         // Checked first, so --remove wins over any name, keyword or query also given.
         if (remove) {
            if (verbose) {
               out.println("Removing filters");
            }
            logBrowserProxy.applyFilterByName(project, log, "");
         }

         else if (filterName == null || filterString != null) {
            // An empty query, for example one from an empty VMLB_PATTERN, is rejected the same way
            // as a missing one.
            if (filterString == null || filterString.isEmpty()) {
               if (isKeyword) {
                  throw new IllegalArgumentException(
                        "You must provide a filter string as an argument when using the 'keyword' option.");
               } else {
                  throw new IllegalArgumentException(
                        "You must provide a filter string as an argument.");
               }
            } else {
               if (isKeyword) {
                  if (verbose) {
                     out.println("Applying un-named filter on keyword='"
                           + filterString + "' around='" + around + "'");
                  }
                  // The keyword is sent as typed, e.g. "out of memory"; the web service client
                  // encodes it.
                  if (logger.isInfoEnabled())
                     logger.info(
                                 "Applying simple filter keyword='{}'",
                                 filterString);
                  // On the keyword path, any --name is ignored and no filter is saved.
                  logBrowserProxy.applyFilter(project, log, filterString,
                                              around);
               } else {
                  if (verbose) {
                     out.println("Parsing filter string '" + filterString + "' ...");
                  }
                  String filterXml = null;
                  // Only this path parses the string into a filter; the keyword path sends it
                  // unparsed.
                  FilterResult result = FilterUtils.getFilterResultForQuery(filterString);
                  // --name overrides the name produced by parsing; otherwise the parsed name is
                  // copied back so that the message, save and apply steps all use it.
                  if (filterName != null) {
                     result.setFilterName(filterName);
                  } else {
                     filterName = result.getFilterName();
                  }
                  filterXml = JaxbUtils.toPrettyXml(FilterResult.class, result,
                                                    false);
                  out.println("Creating filter '" + filterName
                        + "' for expression '" + filterString + "'");
                  if (verbose) {
                     out.println("Generated filter XML:\n" + filterXml);
                  }
                  // Saving comes before applying, so the apply call below refers to the filter
                  // just stored under filterName.
                  logBrowserProxy.saveFilter(project, log, filterName, filterXml);
                  out.println("Applying filter '" + filterName + "'");
                  logBrowserProxy.applyFilterByName(project, log, filterName);
               }
            }
         } else {
            if (verbose) {
               out.println("Applying filter name='" + filterName + "'");
            }
            // Reached only when --name is set and no query string exists from either the arguments
            // or the environment.
            logBrowserProxy.applyFilterByName(project, log, filterName);
         }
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

      options.addOption(
            null,
            "name",
            true,
            "The name of a pre-existing filter to apply, or if given with a complex expression, the name of the filter to create.  Mutally exclusive with keyword.");
      // The value is stored as text; no integer check is made here.
      options.addOption(
            null,
            "around",
            true,
            "Integer value for the number of lines surrounding matched line entries "
                  + "to include in the output.  Default value is 0.");
      // A flag without a value; it only changes how a query string is handled and has no effect
      // with --remove.
      options.addOption(
            "k",
            "keyword",
            false,
            "Interpret the expression argument as a simple case independent "
                  + "keyword.  Mutually exclusive with the name option.");
      options.addOption(null, "remove", false, "Remove all currently applied filters.");
   }

   @Override
   protected int extractOptionValues() {
      // A nonzero result from the parent's option parsing stops this method before any of this
      // command's fields are set.
      int retVal = super.extractOptionValues();
      if (retVal != 0) {
         return retVal;
      }

      if (commandLine.hasOption("name")) {
         filterName = commandLine.getOptionValue("name");
         if (logger.isInfoEnabled())
            logger.info("Using filterName '{}' (via command line option)", filterName);
      }

      // Assigned on every call, so it is false whenever -k or --keyword is absent.
      isKeyword = commandLine.hasOption("keyword");
      if (isKeyword && logger.isInfoEnabled())
         logger.info("Argument is specified as a simple keyword");

      if (commandLine.hasOption("around")) {
         around = commandLine.getOptionValue("around");
         if (logger.isInfoEnabled())
            logger.info("Using around '{}' (via command line option)", around);
      }

      // Only the flag's presence matters; handleCommand then ignores the name, keyword and query.
      if (commandLine.hasOption("remove")) {
         remove = true;
         if (logger.isInfoEnabled())
            logger.info("Removing filters");
      }

      return 0;
   }

}
