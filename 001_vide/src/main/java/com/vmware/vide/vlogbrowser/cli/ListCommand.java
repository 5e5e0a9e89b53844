/*
 * Lists either the log types inside one bundle file or the projects and logs loaded in the
 * workspace. A positional path selects bundle mode: the path is made absolute and sent to
 * getBundleInfo, and the type names are printed. Without a path, the full project list is fetched
 * and optionally narrowed by project, host and log through resolveLogs, then printed as a table by
 * LogFileResultPrinter. Any exception is reported and gives exit code 1.
 */
package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.vlogbrowser.ws.model.BundleInfoRequest;
import com.vmware.vide.vlogbrowser.ws.model.LogFileResult;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the <b>list</b> command.
 *
 */
public class ListCommand extends BaseCommand
{

   private static final Logger logger = LoggerFactory.getLogger(ListCommand.class);
   
   private static final String COMMAND_DESCRIPTION_SHORT = 
      "List the projects and log files in the current workspace.";
   private static final String COMMAND_DESCRIPTION_LONG = 
      "List the projects and log files in the current workspace, or if you "
      + "specify a path to a log bundle on the command line, list the log "
      + "types in the bundle.";

   /**
    * Constructor.
    */
   public ListCommand()
   {
      super();
      thisCommand = "list";
      thisCmdLineSyntax = "vmwb-lbcli " + thisCommand 
         + " [options] + [<path to log bundle>]";
      thisDescriptionShort = COMMAND_DESCRIPTION_SHORT;
      thisDescriptionLong = COMMAND_DESCRIPTION_LONG;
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
      int result = handleOptions(args);
      if (result != 0)
      {
         return result;
      }

      try
      {
         // Only the first positional argument is used; any further ones are ignored. It replaces
         // whatever the inherited path field held.
         List<String> extraArgs = commandLine.getArgList();
         if (extraArgs.size() > 0)
         {
            path = extraArgs.get(0);
         }
         if (path != null)
         {
            File bundleFile = resolveFile(path);
            // The absolute form is both printed and sent to the server, so both name the same
            // location.
            path = bundleFile.getAbsolutePath();
            out.println("Listing contents of log bundle " + path + " ...");
            // Flushing makes the progress message appear before the possibly slow server call.
            out.flush();
            BundleInfoRequest bundleInfo = logBrowserProxy.getBundleInfo(path);
            // A null reply is turned into an exception so it reaches the catch and yields exit
            // code 1.
            if (bundleInfo == null)
            {
               throw new Exception("Getting log bundle info returned null");
            }
            else
            {
               String[] logTypes = bundleInfo.getLogs();
               if (logTypes != null && logTypes.length > 0)
               {
                  out.println("Available log types:");
                  for (String logType : logTypes)
                  {
                     out.println("    " + logType);
                  }
               }
               else
               {
                  out.println("No log types available");
               }
            }
         } 
         else
         {
            // Interpret user request 
            LogFileResultPrinter logPrint = new LogFileResultPrinter(true, true);
            
            List<LogFileResult> allLogFiles = logBrowserProxy.getProjectList();
            List<LogFileResult> selectedLogFiles = allLogFiles;
            
            // Filtering is applied only when at least one selector is set; otherwise every loaded
            // log is listed.
            if (project != null || host != null || log != null)
            {
               // Something has been specified, filter
               String msg = "Filtering results by ";
               if (project != null)
               {
                  msg += " project='" + project + "'";
               }
               if (host != null)
               {
                  msg += " host='" + host + "'";
               }
               if (log != null)
               {
                  msg += " log='" + log + "'";
               }
               out.println(msg);
               selectedLogFiles = resolveLogs(
                  allLogFiles, project, host, log, false);
            }
            
            // A null or empty selection prints the same message whether nothing is loaded or the
            // filter excluded everything.
            if (selectedLogFiles != null && selectedLogFiles.size() > 0)
            {
               for (LogFileResult logFile : selectedLogFiles)
               {
                  logPrint.addEntryToTable(
                     logFile.getProject(), logFile.getName(), 
                     logFile.getStatus(), logFile.getFilter());
               }
               out.println(logPrint.toString());
            }
            else
            {
               out.println("Nothing loaded in current workspace.");
            }
         }
      }
      catch(Exception e)
      {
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
      // Registered here rather than through a shared helper, between the project and log options.
      options.addOption(null, "host", true, 
         "Optional host name of remote machine to filter using.  If not " 
         + "provided looks for env variable VMLB_HOST, and then defaults to "
         + "localhost.");
      addLogOption();
   }
}
