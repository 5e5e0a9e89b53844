package com.vmware.vide.cli.core;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * CommandFactory creates implementations reflectively, so they need a public no-arg constructor.
 * getCommand() is the registry key and is read from a throwaway instance, so it must not depend on
 * per-instance state.
 */
public interface ICommandPlugin {

   /**
    * @return The name (i.e. ngp_ls) of the command
    */
   String getCommand();

   /**
    * @return The command syntax as Command <args>
    */
   String getCommandSyntax();

   /**
    * @return The short description of the command.
    */
   String getCommandDescriptionShort();

   /**
    * @return The long description of the command
    */
   String getCommandDescriptionLong();

   /**
    * Print the help message for this command
    * @param output The PrintStream used for output
    */
   void displayHelp(PrintStream output);

   /**
    * The method for handling the command specified with command.getCommand() and the given arguments. All output and 
    * error messages must be written to the passed in output stream and error stream parameters.
    * 
    * @param args The arguments passed in to the command.
    * @param inputStream The stream which may be used to retrieve input to the command
    * @param outputStream The output result stream
    * @param errorStream The error stream
    * @return The return code value.
    */
   int handleCommand(String[] args, InputStream inputStream, PrintStream outputStream, PrintStream errorStream);

}
