/*
 * Loads a local log bundle file into a project through the proxy and prints the log files that
 * were created. The bundle path comes from the first positional argument and is required. Log
 * types come from repeated --type options and default to "all", and the project defaults to the
 * bundle's base file name. These values, together with the inherited host, user and password
 * fields, fill one DownloadRequest, and the returned entries are printed as a table.
 */
package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.vlogbrowser.ws.model.DownloadRequest;
import com.vmware.vide.vlogbrowser.ws.model.LogFileResult;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the <b>load</b> command.
 * 
 */
public class LoadCommand extends BaseCommand
{

   private static final Logger logger = LoggerFactory.getLogger(LoadCommand.class);
   
   /**
    * Null until --type is given; handleCommand replaces null with "all" before building the
    * request.
    */
   private String[] loadTypes = null;
   
   public LoadCommand()
   {
      super();
      thisCommand = "load";
      thisDescriptionShort = "Load a local log bundle file.";
      thisCmdLineSyntax = "vmwb-lbcli " + thisCommand + " [options] <path to bundle file>";
      // Set before options are parsed, so the request carries "localhost" unless a later step
      // changes host.
      host = "localhost";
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
      
      List<String> extraArgs = commandLine.getArgList();
      if (extraArgs.size() > 0)
      {
         // Only the first positional argument is taken; it replaces any path already held.
         path = extraArgs.get(0);
      }
      
      try
      {
         if (path == null)
         {
            // Thrown inside the try so the missing path is reported through
            // printExceptionToErrorStream with exit code 1.
            throw new IllegalArgumentException("You must provide a valid path to a log bundle to load as a command argument");
         }
         File bundleFile = resolveFile(path);
         path = bundleFile.getAbsolutePath();
         if (loadTypes == null)
         {
            loadTypes = new String[] { "all" };
         }
         if (project == null)
         {
            // getBaseName drops the directory and the last extension only: "/tmp/bundle.tar.gz"
            // gives project "bundle.tar".
            project = FilenameUtils.getBaseName(bundleFile.getName());
            out.println("Project option not provided, creating project '" 
               + project + "'");
         }
         
         out.println("Loading log bundle " + path + " to project " 
            + project + " ...");
         // Flushing shows the progress line before the possibly long load call.
         out.flush();

         DownloadRequest downloadRequest = new DownloadRequest();
         downloadRequest.setHostName(host);
         downloadRequest.setLogxTypes(loadTypes);
         downloadRequest.setPrjName(project);
         downloadRequest.setUserName(user);
         downloadRequest.setPassword(password);
         // The host type is left unset in every load request.
         downloadRequest.setHostType(null);
         downloadRequest.setPath(path);
         
         LogFileResult[] logFiles = logBrowserProxy.loadLogBundle(downloadRequest);
         // A null reply is a failure; an empty array instead prints "Loaded 0 log file types:"
         // followed by an empty table.
         if (logFiles == null)
         {
            throw new Exception("Loading log bundles returned null");
         }
         else
         {
            out.println("Loaded " + logFiles.length + " log file types:");
            LogFileResultPrinter logPrint = new LogFileResultPrinter(false, false);
            for (LogFileResult logFile : logFiles)
            {
               logPrint.addEntryToTable(
                  logFile.getProject(), logFile.getName(), 
                  logFile.getStatus(), logFile.getFilter());
            }
            out.println(logPrint.toString());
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
      // Each occurrence of --type adds one value, so two options load two types.
      Option typeOpt = new Option(null, "type", true,
         "Log type(s) to load.  You can specify multiple types by adding a "
         + "separate option for each one, or alternatively 'all' (the default) "
         + "can be used to load all log types in the bundle.");
      options.addOption(typeOpt);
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
      
      // Overwrites the field on every extraction; it stays null when no --type option was given.
      loadTypes = commandLine.getOptionValues("type");
      if (loadTypes == null && commandLine.hasOption("type"))
      {
         loadTypes = new String[] { "all" };
      }
      
      return 0;
   }
}
