/*
 * Asks the server to load the logs in a local directory for a given host, project and log type,
 * and prints the resulting log name as "log=<name>". The path comes from --path or, taking
 * precedence, the first positional argument. Host, project and type must all be set, and the path
 * must resolve to an existing directory.
 */
package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.vlogbrowser.ws.model.LogFileResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectCommand extends BaseCommand {
   private static final Logger logger = LoggerFactory.getLogger(SelectCommand.class);
   
   public static final String OPTION_DEFINE_LOG = "define";
   
   /**
    * Directory to scan; set in handleCommand from --path or the first positional argument.
    */
   protected String path = null;
   
   public SelectCommand() {
      thisCommand = "select";
      thisDescriptionShort = "Select a log to be loaded in the log browser server.";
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
      
      int result = handleOptions(args);
      if(result != 0) {
         return result;
      }
      
      this.path = commandLine.getOptionValue("path");
      List<String> positional = commandLine.getArgList();
      // A positional argument overrides --path; any further positional arguments are ignored.
      if(positional.size() > 0) {
         this.path = positional.get(0);
      }
      
      try {
         // Note: don't use resolveProjectAndLog here -- as not currently needed
         
         if(this.host == null) {
            throw new IllegalArgumentException("Option 'host' must be provided.");
         }
         if(this.project == null) {
            throw new IllegalArgumentException("Option 'project' must be provided.");
         }
         if(this.type == null) {
            throw new IllegalArgumentException("Option 'type' must be provided.");
         }
         // Only localhost demands a non-empty path here, but the directory check below applies to
         // every host.
         if(this.host.equals("localhost") && (this.path == null || this.path.isEmpty())) {
            throw new IllegalArgumentException("An argument with the path to a log directory or file must be provided for localhost selects.");
         }
         
         File f = BaseCommand.resolveFile(this.path);
         // A null result, a missing path and a plain file all fail with FileNotFoundException.
         if(f == null || !f.exists() || !f.isDirectory()) {
            throw new FileNotFoundException("Log directory '" + this.path + "' does not exist or is not a directory.");
         }
         
         // The absolute path is sent, so a relative argument is resolved in this process before it
         // reaches the server.
         LogFileResult selectResult = this.logBrowserProxy.selectLog(
               this.project, 
               this.host,
               this.type, 
               f.getAbsolutePath());
         
         // Print out the name we resolved
         outStream.println("log=" + selectResult.getName());
         return 0;
      }
      catch(Exception e) {
         // Missing options throw IllegalArgumentException and are reported like any other failure,
         // returning 1.
         printExceptionToErrorStream(null, e, true);
         return 1;
      }
         
   }
     
   @Override
   protected void addOptions() {
      super.addOptions();
      addHostOption();
      addProjectOption();
      addTypeOption();
      options.addOption(
            null, 
            "path",  
            true, 
            "Optional full path to a directory to scan for the log files.");
   }  
}
