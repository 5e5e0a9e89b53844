package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.cli.core.CommandFactory;
import com.vmware.vide.cli.core.ICommandPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main handler for the vmwb-lbcli application.
 * 
 */
public class LogBrowserCli
{
   
   private static final Logger logger = LoggerFactory.getLogger(LogBrowserCli.class);
   
   protected Options options = null;
   protected CommandLine commandLine = null;
   
   protected InputStream in = null;
   protected PrintStream out = null;
   protected PrintStream err = null;
   
   protected LogBrowserProxy logBrowserProxy  = null;
   
   // Various parameters for tracking the current command parameters
   protected String lbserver = "localhost";
   protected String host = null;
   protected String project = null;
   protected String log = null;
   protected String path = null;
   protected String type = null;
   protected boolean verbose = false;
   
   protected static String version = null;
   
   /**
    * Main entry point.
    * @param args 
    *    Holds the application arguments.
    */
   public static void main(String[] args)
   {
      // The JVM exits with the command's exit code. The four-argument overload returns the code
      // instead, so tests can check it.
      LogBrowserCli app = new LogBrowserCli(System.in, System.out, System.err);
      int result = app.handle(args);
      System.exit(result);
   }
   
   /**
    * Alternate entry point, used for testing. 
    * @param args
    *     Holds the application arguments.
    * @param in
    *     Application input stream.
    * @param out
    *     Application output stream.
    * @param err
    *     Application error stream.
    * @return
    *     Application exit code.
    */
   public static int main(String[] args, InputStream in, PrintStream out, PrintStream err)
   {
      LogBrowserCli app = new LogBrowserCli(in, out, err);
      return app.handle(args);
   }
   
   /**
    * Constructor
    * @param in
    *     Application input stream.
    * @param out
    *     Application output stream.
    * @param err
    *     Application error stream.
    */
   private LogBrowserCli(InputStream in, PrintStream out, PrintStream err)
   {
      this.in = in;
      this.out = out;
      this.err = err;
      
      // COLUMNS sets the console width used to wrap help text. It must parse as an integer.
      String columnsStr = System.getenv("COLUMNS");
      if (columnsStr != null)
      {
         BaseCommand.setConsoleColumns(Integer.valueOf(Integer.parseInt(columnsStr)));
      }
      
      // Initialize command plugins in factory
      CommandPluginRegistry.init();
   }
   
   /**
    * Handles the command.
    * @param args
    *     Holds the application arguments.
    * @return
    *    Application exit code 0 for success, nonzero for error.
    */
   private int handle(String[] args)
   {
      logger.info("*********************************************************************");
      logger.info("VMware log browser client version 0.1");
      for (int i = 0; i < args.length; i++)
      {
         logger.info("    arg " + i + " '" + args[i] + "'");
      }
      
      try
      {
         String command = null;
         if (args.length >= 1)
         {
            command = args[0];
         }
         // No arguments, or "help", shows the general help. "help <command>" shows that command's
         // help.
         if (command == null || command.equals("help"))
         {
            String subCommand = null;
            if (args.length >= 2)
            {
               subCommand = args[1];
            }
            return displayHelp(subCommand);
         }
         else if (command.equals("version"))
         {
            // help and version are handled here, before any plugin lookup.
            out.println(getVersion());
            return 0;
         }
         
         // Create the proper plugin per the command
         String[] cmdArgs = Arrays.copyOfRange(args, 1, args.length);
         // The plugin gets the arguments without the command name, e.g. "find --first 5 disk"
         // passes "--first 5 disk".
         ICommandPlugin plugin = createCommandPlugin(command);
         // An unknown command gives exit code 1.
         if (plugin == null)
         {
            err.println("ERROR: Command '" + command 
               + "' unknown.  Type help for a list of commands.");
            return 1;
         }
         else
         {
            return plugin.handleCommand(cmdArgs, in, out, err);
         }
      }
      catch (Exception e)
      {
         // Only the message goes to the console. The full stack trace goes to the log.
         err.println("ERROR: " + e.getMessage());
         logger.error(e.getMessage(), e);
         return 1;
      }
   }
   
   /**
    * @return
    *     The command plugin to use to handle a command.
    * @param cmd
    *     The command name.
    */
   protected ICommandPlugin createCommandPlugin(String cmd)
   {
      return CommandFactory.getInstance().create(cmd);
   }
   
   /**
    * Displays help for this application.
    * @param subCommand
    *     Name of the <b>help</b> sub command, may be null.
    * @return
    *     Application exit code, 0 for success.
    */
   protected int displayHelp(String subCommand)
   {
      int result = 0;
      if (subCommand == null)
      {
         // Common help
         out.println("vmwb-lbcli <command> [options] [<arguments>]");
         out.println("Type help <command> for detailed per command help");
         
         // The built-in help and version entries are listed after the plugin commands.
         List<String> cmds = CommandFactory.getInstance().getCommands();
         cmds.add("help");
         cmds.add("version");
        
         // Command names are padded to 10 characters plus a space, so descriptions start at column
         // 15 after the 4-space indent.
         final int LEN_DEFAULT = 10;
         String cmdDescFormat = "%-" + LEN_DEFAULT + "s ";
         String cLineWithIndent = "    ";
         String cCmdDescFormat = cLineWithIndent  
            + String.format(cmdDescFormat, "");
         int cmdDescLen = LEN_DEFAULT + 1;
         // Room left for descriptions, e.g. 80 columns leaves 80 - (4 + 11) = 65 characters.
         int wrapLen = BaseCommand.getConsoleColumns() 
            - (cLineWithIndent.length() + cmdDescLen);
         
         for (String cmd : cmds)
         {
            String cmdDesc = null;
            if (cmd.equals("help"))
            {
               cmdDesc = "Display top level help information.";
            }
            else if (cmd.equals("version"))
            {
               cmdDesc = "Display program version number.";
            }
            else
            {
               cmdDesc = createCommandPlugin(cmd).getCommandDescriptionShort();
            }
            
            StringBuffer sbline = new StringBuffer();
            sbline.append(cLineWithIndent);
            sbline.append(String.format(cmdDescFormat, cmd));
            
            while (cmdDesc != null)
            {
               String line;
               if (cmdDesc.length() <= wrapLen)
               {
                  // Output entire description in line then disregard it
                  line = cmdDesc;
                  sbline.append(line);
                  cmdDesc = null;
               }
               else 
               {
                  // Break at word boundaries
                  int idx = cmdDesc.lastIndexOf(' ', wrapLen);
                  if (idx != -1)
                  {
                     line = cmdDesc.substring(0, idx);
                     cmdDesc = cmdDesc.substring(idx).trim();
                     
                     // The line is ready for output, write and continue loop
                     sbline.append(line);
                     sbline.append("\n");
                     sbline.append(cCmdDescFormat);
                  }
                  else
                  {
                     // No spaces, write whole string
                     line = cmdDesc;
                     // Such a long word overflows the wrap width rather than being split.
                     sbline.append(line);
                     cmdDesc = null;
                  }
               }
            }
            out.println(sbline.toString());
         }
      }
      else if (subCommand.equals("help"))
      {
         StringBuffer usage = new StringBuffer();
         usage.append("usage: vmwb-lbcli help <command>\n");
         usage.append("Print detailed help information for a particular command.");
         out.println(usage.toString());
      }
      else if (subCommand.equals("version"))
      {
         StringBuffer usage = new StringBuffer();
         usage.append("usage: vmwb-lbcli version\n");
         usage.append("Print program version number and exit.");
         out.println(usage.toString());
      }
      else
      {
         ICommandPlugin plugin = createCommandPlugin(subCommand);
         if (plugin == null)
         {
            // An unknown help topic lists the supported commands and gives exit code 1.
            List<String> cmds = CommandFactory.getInstance().getCommands();
            err.println("ERROR: Command '" + subCommand + "' unknown.  " 
               + "Supported commands:\n" 
               + StringUtils.join(cmds, '\n'));
            result = 1;
         }
         else
         {
            // Display subCommandHelp
            plugin.displayHelp(out);
         }
      }
      
      return result;
   }
   
   /**
    * Gets the version of this program.
    * @return
    *    String description of program version.
    */
   public static String getVersion()
   {
      // The result, including the fallback, is cached in a static field, so the lookup runs at
      // most once.
      if (version == null)
      {
         // Version can be derived from the jar file name of the executing code
         try
         {
            CodeSource codeSource = 
               LogBrowserCli.class.getProtectionDomain().getCodeSource();
            URI codeUri = codeSource.getLocation().toURI();
            File codeFile = new File(codeUri.getPath());
            if (codeFile.exists() && codeFile.isFile())
            {
               // Got a file, get absolute path (which might include a jar file)
               String fullName = codeFile.getAbsolutePath();
               // The version is the text between this prefix and the path's last four characters,
               // e.g. .../com.vmware.vide.vlogbrowser.cli-1.2.0.jar gives 1.2.0. Running from a
               // class directory fails the isFile check.
               String keyword = "com.vmware.vide.vlogbrowser.cli-";
               int idx = fullName.indexOf(keyword);
               if (idx != -1)
               {
                  int vOffset = keyword.length();
                  int vEndOffset = fullName.length() - 4;  // 4 accounts for '.jar' suffix
                  String ver = fullName.substring(idx + vOffset, vEndOffset);
                  logger.info("Got version from jar: '" + ver + "'");
                  version = ver;
                  return version;
               }
               
            }
         }
         catch (Exception e)
         {
            logger.error("Exception trying to get version " + e.getMessage(), e);
         }
         
         // Used when the code is not in a file, the name lacks the prefix, or the lookup threw.
         version = "DEV 0.1";
      }
      
      return version;
   }
}
