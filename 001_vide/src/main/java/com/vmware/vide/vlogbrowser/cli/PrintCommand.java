/*
 * Fetches log entries from the log browser server in batches and writes them, through an export of
 * the chosen format, to the console or to a file. extractOptionValues turns the command line into
 * fields. handleCommand then resolves project and log, picks the output stream and progress
 * monitor, turns --first into a 0-based start index, and pages through getEntries in chunks of at
 * most MAX_SINGLE_REQUEST_SIZE. Keyword highlighting comes from --highlight and, optionally, from
 * the current filter's plain-text conditions. It applies only to console output that can carry
 * escape characters. Fields filled from the options are read, and for firstIndex and
 * highlightKeywords also rewritten, during the same handleCommand call.
 */
package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.cli.utils.CommandLineProgressMonitor;
import com.vmware.vide.cli.utils.HighlightingOutputStreamDecorator;
import com.vmware.vide.vlogbrowser.core.export.EnumLogExport;
import com.vmware.vide.vlogbrowser.core.export.ILogExport;
import com.vmware.vide.vlogbrowser.core.export.IProgressMonitor;
import com.vmware.vide.vlogbrowser.core.export.LogExportFactory;
import com.vmware.vide.vlogbrowser.core.export.LogTableResultAdaptor;
import com.vmware.vide.vlogbrowser.core.export.NullProgressMonitor;
import com.vmware.vide.vlogbrowser.ws.model.FilterConditionResult;
import com.vmware.vide.vlogbrowser.ws.model.FilterConditionRowResult;
import com.vmware.vide.vlogbrowser.ws.model.FilterResult;
import com.vmware.vide.vlogbrowser.ws.model.LogTableResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintCommand extends BaseCommand {
   
   private static final Logger logger = LoggerFactory.getLogger(PrintCommand.class);

   /**
    * Null means print to the console; otherwise it holds the path given with --outfile, which is
    * later resolved through resolveFile.
    */
   protected String outputFilePath = null;
   /**
    * Kept in a field rather than a local so the catch block in handleCommand can close it; it is
    * reset to null after each close.
    */
   protected FileOutputStream fileOutputStream = null;
   
   /**
    * True unless --nofilter is given. It is passed to every server call, so the count, the index
    * lookup and every page refer to the same filtered or unfiltered set.
    */
   protected boolean useFilter = true;
   protected boolean filterHighlight = false;
   /**
    * 1-based entry number from --first; only used when firstIndex is still null.
    */
   protected String first = null;
   /**
    * 0-based start position held as a string. It is set from --first_index, from first, or to "0",
    * and then advanced by the number of rows each batch returns.
    */
   protected String firstIndex = null;
   /**
    * Null gives the default of 30 entries, "all" asks the server for the total, and anything else
    * is parsed as an int.
    */
   protected String count = null;
   
   protected EnumLogExport format = EnumLogExport.TXT;
   protected boolean includeIndex = false;
   
   /**
    * Upper bound on the rows asked for in one getEntries call; larger counts are split into
    * several requests.
    */
   protected static final int MAX_SINGLE_REQUEST_SIZE = 512;
   
   protected IProgressMonitor progressMonitor = null;
   
   /**
    * Passed to export.start; --noextra clears it.
    */
   protected boolean emitExtraLines = true;

   /**
    * If 'print' command line appears with --highlight <keyword>
    */
   protected String[] highlightKeywords = null;
   
   /**
    * Sets the command name and short description, then registers the options, so they exist before
    * handleCommand parses arguments.
    */
   public PrintCommand() {
      thisCommand = "print";
      thisDescriptionShort = "Print the specified log entries to the console.";
      addOptions();
   }
   
   @Override
   public int handleCommand(
         String[] args, 
         InputStream inStream, 
         PrintStream outStream, 
         PrintStream errStream)
   {
      super.init(inStream, outStream, errStream);
      
      // A non-zero result from option handling is returned as is, before any server call.
      int result = handleOptions(args);
      if(result != 0) {
         return result;
      }
      
      try {
         resolveProjectAndLog();
         
         // Filter keywords are merged only when the filtered view is printed, highlighting is on,
         // and --fhighlight was given.
         if(useFilter && isUsingHighlighting) {
            if(filterHighlight) {
               addKeywordsForFilterIfApplicable();
            }
         }
         
         PrintStream output = null;

         if(outputFilePath != null) {
            
            // An explicit --format always wins; only without it is the output file extension
            // consulted. The extension is lowercased, so "out.XYZ" is looked up as "xyz", and an
            // extension that names no format leaves the current format unchanged.
            if(!commandLine.hasOption("format")) {
               //  Attempt to derive format from output file extension
               String extension = FilenameUtils.getExtension(outputFilePath);
               if(extension != null) {
                  EnumLogExport detectedFormat =
                        EnumLogExport.findByOptionName(extension.toLowerCase());
                  if(detectedFormat != null) {
                     format = detectedFormat;
                  }
               }
            }
            
            File outputFile = resolveFile(outputFilePath);
            // An existing output file is removed first; if that fails, the command returns 1
            // before anything is written.
            if(outputFile.exists()) {
               boolean success = outputFile.delete();
               if(!success) {
                  printExceptionToErrorStream("Unable to delete output file " + outputFile.getAbsolutePath(), null, true);
                  return 1;
               }
            }
            fileOutputStream = new FileOutputStream(outputFile);
            output = new PrintStream(fileOutputStream);
            // The progress monitor reports on the normal output stream, apart from the entries
            // going to the file.
            progressMonitor = new CommandLineProgressMonitor(outStream, 
               "\nDone writing to file " + outputFile.getAbsolutePath() + "\n",
               "entries",
               true);
         }
         else {
            // With console output, no progress is reported.
            progressMonitor = new NullProgressMonitor();
            // The console stream is wrapped for highlighting only when keywords exist and
            // canEmitConsoleEscapeChars allows it; file output is never wrapped.
            if(highlightKeywords != null && canEmitConsoleEscapeChars()) {
               
               // all output to go through the highlighter
               output = new PrintStream(new HighlightingOutputStreamDecorator(outStream, highlightKeywords));
            }
            else {
               // just a straight pass-through
               output = outStream;
            }
         }

         ILogExport export = 
               LogExportFactory.getInstance().createService(format);
         
         // A count of "all" costs one extra getCount call. A non-numeric count throws
         // NumberFormatException, which the catch below reports before returning 1.
         int remaining = 30; // default
         if(count != null) {
            if(count.equals("all")) {
               remaining = logBrowserProxy.getCount(
                     this.project, 
                     this.log, useFilter).getNumEntries();
            }
            else {
               remaining = Integer.parseInt(count);
            }
         }
         
         // An explicit --first_index makes --first ignored. Otherwise --first is mapped to its
         // position in the current set. For example, entry 120 could resolve to index 7 when the
         // filter hides earlier entries. A result of -1 means the entry is not in that set and
         // aborts the command.
         if(firstIndex == null) {
            if(first != null) {
               int firstInt = Integer.parseInt(first);
               int index = logBrowserProxy.getEntryIndex(this.project, this.log, useFilter, firstInt);
               if(verbose == true) {
                  outStream.println("entry=" + first + " resolved to index=" + index);
               }
               if(index == -1) {
                  throw new Exception("first value '" + first + "' did not match any of the current filtered in log entries.");
               }
               firstIndex = Integer.toString(index);
            }
            else {
               firstIndex = "0";
            }
         }

         // The export is opened once before the loop and closed once after it, so every batch goes
         // into a single output.
         export.start(output, null, this.emitExtraLines);
         
         // The task total is the requested count, which may exceed what the server actually holds.
         progressMonitor.beginTask("Downloading log entries:", remaining);
         
         while(remaining > 0) {
         
            // Example: a count of 1000 asks for 512 rows first. If 512 come back, remaining
            // becomes 488 and firstIndex moves from 0 to 512, and the next request asks for 488.
            int countInt = remaining > MAX_SINGLE_REQUEST_SIZE ? MAX_SINGLE_REQUEST_SIZE : remaining;
         
            LogTableResult result2 = logBrowserProxy.getEntries(
                  this.project, 
                  this.log,
                  this.useFilter,
                  firstIndex,
                  Integer.toString(countInt));
         
            if(result2 == null) {
               throw new Exception("null returned from call to getEntries");
            }

            int numEntries = result2.getRows() == null ? 0 : result2.getRows().size();
            progressMonitor.worked(numEntries);
            
            // A short batch, including an empty one, ends the loop. Without this check, a batch of
            // zero rows would leave remaining unchanged and the loop would never end.
            if(numEntries < countInt) {
               // Reached the end of the file
               remaining = 0;
            }
            else {
               remaining -= numEntries;
            }
            // firstIndex advances by the rows actually received, not by the number requested.
            firstIndex = Integer.toString(Integer.parseInt(firstIndex) + numEntries);
            
            // A null row list prints a notice on the console stream even when output goes to a
            // file, and nothing is exported for that batch.
            if(result2.getRows() == null) {
               outStream.println("\tentries are null");
            }
            else {
               
               // Each batch is wrapped in an adaptor so the export can consume it.
               LogTableResultAdaptor adaptor =
                  new LogTableResultAdaptor(result2);
               
               export.export(adaptor);
            }
            
         }
         
         // The order matters. end lets the export finish its output, flush pushes buffered text
         // into the file stream, and only then can checkError see write failures, which
         // PrintStream otherwise swallows.
         export.end();
         progressMonitor.done();
         output.flush();
         // Write errors are checked only for file output.
         if(fileOutputStream != null && output.checkError()) {
            throw new Exception("Error writing output file " + outputFilePath);
         }
         
         if(fileOutputStream != null) {
            // Closing the stream and clearing the field leaves nothing open for the catch block or
            // a later call.
            fileOutputStream.close();
            fileOutputStream = null;
         }
         return 0;
      }
      catch(Exception e) {
         // Any failure, whether a bad number, a server error or a write error, is reported and
         // returns 1. closeQuietly also accepts the null stream left by console output.
         printExceptionToErrorStream("While retreiving log entries: ", e, true);
         IOUtils.closeQuietly(fileOutputStream);
         fileOutputStream = null;
         return 1;
      }
   }
   
   @Override
   protected void addOptions() {
      // Shared options from the base class come first, then project, log and no-highlight, then
      // the print-specific options.
      super.addOptions();
      addProjectOption();
      addLogOption();
      addNoHighlightOption();
      
      options.addOption(
            null, 
            "first",  
            true, 
            "Optional 1 based log entry number of the first entry to display.");
      
      options.addOption(
            null, 
            "first_index",  
            true, 
            "Optional 0 based index into the currently filtered in log entries to display.");
      
      options.addOption(
            null, 
            "count",  
            true, 
            "Optional max count of the number of entries to display.  Defaults to 30.  You may also specify 'all' in order to fetch all log entries.");
      
      // The allowed format names are joined with commas for the help text.
      String Oformats = StringUtils.join(EnumLogExport.ALLOWABLE_OPTIONS.toArray(), ',');
      options.addOption(
            null, 
            "format",  
            true, 
            "Optional format for the output.  Must be one of " + Oformats + ".  Default is " + EnumLogExport.TXT.getOption() + ".");

      options.addOption(
            null, 
            "nofilter",  
            false, 
            "If given, the printed results are the UNFILTERED log entries.  By default the entries printed are a result of the currently applied filter.");

      options.addOption(
            null, 
            "fhighlight",  
            false, 
            "If given, simple keywords from the currently active filter (if applicable) are highlighted in the output.");
      
      options.addOption(
            null, 
            "noextra",  
            false, 
            "If given, suppress printing of 'extra' lines in the output, leaving only the first line of a given log entry as the value emitted.  Default is to emit the extra lines.");
      
      options.addOption(
            null, 
            "outfile", 
            true, 
            "Redirect the output to the specified file instead of stdout.");

      options.addOption(
            null, 
            "highlight", 
            true, 
            "Highlight the specified keyword if it appears in the printed output.");
   }
   
   /**
    * Merges the plain-text patterns of the log's current filter into highlightKeywords. It looks
    * the current filter up by name among the project's filters and keeps any existing --highlight
    * keywords. It skips conditions whose isRegEx is true, and replaces the array only when the
    * merged list is non-empty. The first filter with a matching name ends the search. Any
    * exception is logged and swallowed, so printing still goes ahead without filter keywords.
    */
   private void addKeywordsForFilterIfApplicable() {
      try {
         // Check if we have a current filter selected and, if we do,
         // use them as keywords.
         if(resolvedCurrentLog != null) {
            String currentFilter = resolvedCurrentLog.getFilter();
            // A null or empty filter name means no filter is active, so nothing is added.
            if(currentFilter != null && !currentFilter.isEmpty()) {
               
               //  Get the filters for this project/log and
               //  examine them to find the current one
               List<FilterResult> list =
                  logBrowserProxy.getFilters(this.project, this.log).getFilters();
               if(list != null) {
                  Iterator<FilterResult> i = list.iterator();
                  while(i.hasNext()) {
                     FilterResult filterResult = i.next();
                     if(currentFilter.equals(filterResult.getFilterName())) {

                        // Found the current filter, now take the
                        // simple (i.e., not regexp) keywords
                        List<String> keywordList;
                        if(this.highlightKeywords != null) {
                           keywordList = 
                              new ArrayList<String>(Arrays.asList(this.highlightKeywords));
                        }
                        else {
                           keywordList = new ArrayList<String>();
                        }

                        for(FilterConditionRowResult conditionRowResult: filterResult.getConditions()) {
                           List<FilterConditionResult> list2 = conditionRowResult.getRow();
                           for(FilterConditionResult filterConditionResult: list2) {
                              Boolean isRegEx = filterConditionResult.getIsRegEx();
                              // A null isRegEx counts as plain text.
                              if(isRegEx == null || isRegEx.equals(Boolean.FALSE)) {
                                 keywordList.add(filterConditionResult.getPattern());
                              }
                           }
                        } // for each filter condition row


                        // Finally, update the highlight keywords array with
                        // those from the filter.
                        if(keywordList.size() != 0) {
                           this.highlightKeywords =
                              keywordList.toArray(new String[]{});
                        }
                        return;
                     } // if current filter found
                  }  // for each filter
               } // if filters not null
            } // if current filter not null
         } // if current log resolvable
      } catch (Exception e) {
         logger.error("Exception trying to get keywords", e);
      }
   }   
      
   @Override
   protected int extractOptionValues() {
      // Base options are extracted first; a failure there stops processing before any
      // print-specific option is read.
      int result = super.extractOptionValues();
      if(result != 0) {
         return result;
      }
      
      if(commandLine.hasOption("nofilter")) {
         this.useFilter = false;
         logger.info("Using filter='{}' (via command line option)", this.useFilter);
      }
      
      if(commandLine.hasOption("fhighlight")) {
         this.filterHighlight = true;
         logger.info("Using filterHighlight='{}' (via command line option)", this.filterHighlight);
      }
      
      if(commandLine.hasOption("count")) {
         this.count = commandLine.getOptionValue("count");
         logger.info("Using count '{}' (via command line option)", this.count);
      }

      
      if(commandLine.hasOption("outfile")) {
         this.outputFilePath = commandLine.getOptionValue("outfile");
         logger.info("Using outfile '{}' (via command line option)", this.outputFilePath);
      }
      
      // first_index and first are only checked as integers here. They are parsed again in
      // handleCommand, so a value that passes here cannot fail there.
      if(commandLine.hasOption("first_index")) {
         this.firstIndex = commandLine.getOptionValue("first_index");
         try {
            Integer.parseInt(firstIndex);
         }
         catch(Exception e) {
            logger.error(e.getMessage(), e);
            err.println("ERROR: While parsing first_index: " + e.getMessage());
            return 1;
         }
         logger.info("Using firstIndex value '{}' (via command line option)", firstIndex);
      }
      
      if(commandLine.hasOption("first")) {
         this.first = commandLine.getOptionValue("first");
         try {
            Integer.parseInt(first);
         }
         catch(Exception e) {
            logger.error(e.getMessage(), e);
            err.println("ERROR: While parsing first: " + e.getMessage());
            return 1;
         }
         logger.info("Using first value '{}' (via command line option)", first);
      }
      
      if(commandLine.hasOption("format")) {
         // The format name is matched case-insensitively by lowercasing it before the lookup.
         String f = commandLine.getOptionValue("format").toLowerCase();
         EnumLogExport newFormat = EnumLogExport.findByOptionName(f);
         if(newFormat == null) {
            String Oformats = StringUtils.join(EnumLogExport.ALLOWABLE_OPTIONS.toArray(), ',');
            String msg = "ERROR: While parsing format: format value '" +
                  f + "' unknown.  Must be one of " + Oformats + ".  " +
                          "Default is " + EnumLogExport.TXT.getOption() + ".";
            logger.error(msg);
            this.err.println(msg);
            return 1;
         }
         else {
            this.format = newFormat;
            logger.info("Using format '{}' (via command line option)", this.format);
         }
      }

      if(commandLine.hasOption("noextra")) {
         this.emitExtraLines = false;
         logger.info("Using emitExtraLines='{}' (via command line option)", this.emitExtraLines);
      }
      
      // Assigned unconditionally. Without --highlight, getOptionValues returns null, which leaves
      // console output unwrapped; repeated --highlight options give several keywords.
      this.highlightKeywords = commandLine.getOptionValues("highlight");

      return 0;
   }
}
