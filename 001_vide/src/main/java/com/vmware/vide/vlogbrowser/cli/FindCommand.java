/*
 * Searches one log for a keyword and prints the matching entries, either through a pluggable
 * export writer or as bare line numbers. handleCommand first runs option parsing from the base
 * class, then reads the values that extractOptionValues stored in fields (first, time,
 * printFormat, emitExtraLines). It takes the keyword from the positional arguments or the
 * VMLB_PATTERN environment variable, and asks the proxy for the matching row indices. It then
 * fetches and prints each row, and finally checks the match count against the fail-if-count
 * options, whose result becomes the exit code.
 */
package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.cli.utils.HighlightingOutputStreamDecorator;
import com.vmware.vide.vlogbrowser.core.export.EnumLogExport;
import com.vmware.vide.vlogbrowser.core.export.ILogExport;
import com.vmware.vide.vlogbrowser.core.export.LogExportFactory;
import com.vmware.vide.vlogbrowser.core.export.LogTableResultAdaptor;
import com.vmware.vide.vlogbrowser.ws.model.LogTableResult;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.cli.Option;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the <b>find</b> command.
 * 
 */
public class FindCommand extends BaseCommand
{

   private static final Logger logger = LoggerFactory.getLogger(FindCommand.class);
   
   /**
    * Not an export type: choosing it sets printFormat to null, which handleCommand reads as "print
    * row numbers only".
    */
   private static final String FORMAT_LINES = "line";
   private static final String COMMAND_DESCRIPTION_SHORT = 
      "Find log entries that match the specified keyword.";
   private static final String COMMAND_DESCRIPTION_LONG =
      "Find log entries that match the specified keyword. Format of the "
      + "output can be controlled by the format option.";
   
   private String keyword = null;
   private String unencodedPattern = null;
   private String first = null;
   private String time = null;
   /**
    * Null means the "line" format was chosen; otherwise TXT unless --format names another export
    * type.
    */
   private EnumLogExport printFormat = EnumLogExport.TXT;
   /**
    * Passed to the exporter's start call; only --noextra turns it off.
    */
   protected boolean emitExtraLines = true;
   
   /**
    * Sized one larger than the export option set to hold the extra "line" entry. It is used only
    * to list choices in help and error text, in the set's unordered iteration order.
    */
   private static final Set<String> ALLOWABLE_FORMAT_OPTIONS = 
      new HashSet<String>(EnumLogExport.ALLOWABLE_OPTIONS.size()+1);
   static
   {
      ALLOWABLE_FORMAT_OPTIONS.addAll(EnumLogExport.ALLOWABLE_OPTIONS);
      ALLOWABLE_FORMAT_OPTIONS.add(FORMAT_LINES);
   }
   

   /**
    * Constructor.
    */
   public FindCommand()
   {
      super();
      thisCommand = "find";
      thisDescriptionShort = COMMAND_DESCRIPTION_SHORT;
      thisDescriptionLong = COMMAND_DESCRIPTION_LONG;
      thisCmdLineSyntax = "vmwb-lbcli " + thisCommand 
         + " [options] <keyword>";
      addOptions();
   }
   
   /**
    * @param args
    *     Contains a the arguments to the command.
    * @param in
    *     Console input stream.
    * @param out
    *     Console output stream.
    * @param err
    *     Console error stream.
    * @return 
    *     0 for success, nonzero for error.
    */
   public int handleCommand(String[] args, InputStream in, PrintStream out, 
         PrintStream err)
   {
      super.init(in, out, err);
      // A nonzero result means parsing or option extraction failed, so the command stops before
      // contacting the server.
      int result = handleOptions(args);
      if (result != 0)
      {
         return result;
      }
      
      String[] cmdArgs = commandLine.getArgs();
      // VMLB_PATTERN is consulted only when no positional arguments are given. Arguments ["disk",
      // "full"] become the pattern "disk full".
      if (cmdArgs == null || cmdArgs.length == 0)
      {
         String envVal = System.getenv("VMLB_PATTERN");
         if (envVal != null)
         {
            unencodedPattern = envVal;
            logger.info("Find using keyword '{}' from env var '{}'", 
               unencodedPattern, "VMLB_PATTERN");
         }
      }
      else
      {
         unencodedPattern = StringUtils.join(cmdArgs, ' ');
      }
      
      try
      {
         // Thrown inside the try so that the missing keyword is reported through
         // printExceptionToErrorStream with exit code 1.
         if (unencodedPattern == null)
         {
            throw new IllegalArgumentException("You must provide a keyword as "
               + "an argument or via a 'VMLB_PATTERN' env variable.");
         }
         
         // The pattern is sent as typed, e.g. "disk full"; the web service client encodes it.
         keyword = unencodedPattern;
         
         logger.info("Find using keyword '{}'", keyword);
         
         // Ensure have project and log
         resolveProjectAndLog();
         
         // The returned rows are zero-based indices; line-number output adds one, and --first is
         // converted down by one. Either first or time may be null here.
         Integer[] findRows = logBrowserProxy.findPattern(project, log, keyword, 
            first, time).getFindRows();
         
         Integer matchCount;
         if (findRows != null)
         {
            // A null array counts as zero matches, so the count check below still receives a
            // number.
            matchCount = findRows.length;
         }
         else
         {
            matchCount = 0;
         }
         
         if (findRows != null && findRows.length != 0)
         {
            // Found some results, need to print them
            if (printFormat != null)
            {
               // Need to print them using export mechanism
               ILogExport export = 
                  LogExportFactory.getInstance().createService(printFormat);
               
               PrintStream ps = out;
               // Highlighting wraps the console stream only when escape sequences may be emitted,
               // and it marks the raw pattern as typed.
               if (canEmitConsoleEscapeChars())
               {
                  ps = new PrintStream(new HighlightingOutputStreamDecorator(
                     out, new String[] { unencodedPattern }));
               }
               
               // start must come before any export call and end after the last, so each match is
               // written between them.
               export.start(ps, null, emitExtraLines);
               for (Integer match : findRows)
               {
                  // Each match is fetched on its own as a one-row request starting at that index.
                  // Ten matches therefore cost ten getEntries calls after the find.
                  LogTableResult entry = logBrowserProxy.getEntries(project, log, 
                     true, match.toString(), "1");
                  export.export(new LogTableResultAdaptor(entry));
               }
               export.end();
            }
            else
            {
               // The print format is special 'FORMAT_LINES'
               for (Integer match : findRows)
               {
                  // Converts the zero-based row to a one-based line number: row 0 prints 1.
                  out.println(Integer.valueOf(match+1).toString());
               }
            }
         }
         
         // Check if count matches expected value, if specified
         result = checkCountEqualsValues(matchCount);
         if (0 != result)
         {
            return result;
         }
         else if (findRows == null || findRows.length == 0)
         {
            // Reached only when the count check passed, so a failing count suppresses this
            // message.
            out.println("No matches for keyword '" 
               + unencodedPattern + "' found.");
         }
      }
      catch(Exception e)
      {
         // Any failure, including the missing-keyword case, prints to the error stream and yields
         // exit code 1.
         printExceptionToErrorStream(null, e, true);
         return 1;
      }
      
      return 0;
   }

   /**
    * Adds options for this command.
    */
   protected void addOptions()
   {
      super.addOptions();
      addProjectOption();
      addLogOption();
      addFailIfCountEqualOption();
      addFailIfCountNotEqualOption();
      addNoHighlightOption();
      options.addOption(
         null, "first", true,
         "The first index to start searching from.  An integer value.  " 
         + "Should be used mutually exclusively with time");
      options.addOption(
         null, "time", true,
         "The first time to start searching from.  Should be used " 
         + "mutually exclusively with first");
      
      String formatOpts = StringUtils.join(ALLOWABLE_FORMAT_OPTIONS.toArray(), ',');
      Option fmt = new Option(null, "format", true, 
         "Format to print matching entries in.  Argument must be one of "
         + formatOpts + ", default is " 
         + EnumLogExport.TXT.getOption() + ".");
      // With the argument optional, a bare --format is accepted and extractOptionValues falls back
      // to TXT.
      fmt.setOptionalArg(true);
      options.addOption(fmt);
      
      options.addOption(null, "noextra", false, 
         "If given, suppress printing of 'extra' lines in the output, " 
         + "leaving only the first line of a given log entry as the value " 
         + "emitted.  Default is to emit the extra lines.");
   }
   
   /**
    * Extracts values for options defined.
    * @return 
    *     0 for success, nonzero for error.
    */
   protected int extractOptionValues()
   {
      int result = super.extractOptionValues();
      if (result != 0)
      {
         return result;
      }
      
      if (commandLine.hasOption("first"))
      {
         first = commandLine.getOptionValue("first");
         try
         {
            // The user gives a one-based index, which is converted to the zero-based form the
            // search takes: 10 becomes 9. Values of 0 or below pass unchanged. Non-integer text
            // goes to the catch and returns 1.
            Integer startingIndex = Integer.parseInt(first);
            if (startingIndex.intValue() > 0)
            {
               startingIndex = Integer.valueOf(startingIndex.intValue() - 1);
            }
            first = startingIndex.toString();
         }
         catch (Exception e)
         {
            logger.error(e.getMessage(), e);
            err.println("ERROR: While parsing first: " + e.getMessage());
            return 1;
         }
         logger.info("Using first INDEX '{}' (via command line option)", first);
      }
      if (commandLine.hasOption("time"))
      {
         // Stored as given; no parsing or validation is done here.
         time = commandLine.getOptionValue("time");
         logger.info("Using time '{}' (via command line option)", time);
      }
      if (commandLine.hasOption("format"))
      {
         String val = commandLine.getOptionValue("format");
         if (val == null)
         {
            val = EnumLogExport.TXT.getOption();
         }
         // Lowercasing lets "LINE" or "Txt" match both the "line" check and the export lookup.
         val = val.toLowerCase();
         if (FORMAT_LINES.equals(val))
         {
            printFormat = null;
         }
         else
         {
            // A null result means no export type has this option name, which is reported as an
            // error with the allowed values.
            EnumLogExport eval = EnumLogExport.findByOptionName(val);
            if (eval == null)
            {  
               String formats = StringUtils.join(
                  ALLOWABLE_FORMAT_OPTIONS.toArray(), ',');
               
               String msg = "ERROR: While parsing format: value '" 
                  + val + "' unknown.  Must be one of " + formats + ".  " 
                  + "Default is " + EnumLogExport.TXT.getOption() + ".";
               logger.error(msg);
               err.println(msg);
               return 1;
            }
            else
            {
               printFormat = eval;
               logger.info("Using printFormat '{}' (via command line option)", 
                  printFormat);
            }
         }
      }
      if (commandLine.hasOption("noextra"))
      {
         // Only presence matters; the option takes no value.
         emitExtraLines = false;
         logger.info("Using emitExtraLines='{}' (via command line option)", 
            emitExtraLines);
      }
      
      return 0;
   }
}
