/*
 * Holds one named operation's raw pre-deploy and post-deploy command text and turns either text
 * into a list of commands. parse splits the text on newlines. A line ending in a backslash is
 * joined to the next line, and blank lines and lines whose first non-space character is '#' are
 * dropped. Null or empty text yields an empty array.
 */
package com.vmware.vide.deploy;

import java.util.ArrayList;

/**
 * class AutoDeployOperation
 * 
 * The auto deploy operation class containing the pre-commands and the
 * post-commands. The result commands are after concatenation of all command
 * lines, omission of the comment lines, and omission of the blank lines into a
 * command line.
 * 
 */
public class AutoDeployOperation {
   private String name;
   private String preCommands;
   private String postCommands;

   public AutoDeployOperation(String name, String preCommands, String postCommands) {
      this.name = name;
      this.preCommands = preCommands;
      this.postCommands = postCommands;
   }

   public String getName() {
      return this.name;
   }

   public String getPreCommands() {
      return this.preCommands;
   }

   public String getPostCommands() {
      return this.postCommands;
   }

   public String[] getPreCommandList() {
      return parse(preCommands);
   }

   public String[] getPostCommandList() {
      return parse(postCommands);
   }

   /**
    * Same as checking endsWith("\\"); the empty check makes an empty line count as not continued.
    */
   private boolean isConcatenate(String line) {
      if (!line.isEmpty()
            && line.lastIndexOf('\\') == (line.length() - 1)) {
         return true;
      }
      return false;
   }

   private boolean isBlanksOrComments(String line) {
      if (line.isEmpty()) {
         return true;
      }

      if (line.matches("\\s+")) {
         return true;
      }

      // Matches lines whose first non-whitespace character is '#'.
      if (line.matches("\\s*#.*$")) {
         return true;
      }

      return false;
   }

   /**
    * Trace for the lines "a \", "b", "# c", "", "d": "a \" is joined with "b" into "a b", which is
    * added once "# c" arrives. The comment and the blank line are each replaced without being
    * added, and "d" is added after the loop, giving ["a b", "d"].
    */
   private String[] parse(String commands) {
      ArrayList<String> commandList = new ArrayList<String>();
      if (commands != null && !commands.isEmpty()) {
         String[] lines = commands.split("\n");
         String current = "";

         for (int i = 0; i < lines.length; i++) {
            // Continuation is checked before comments, so a comment line ending in a backslash
            // also takes in the following line.
            if (isConcatenate(current)) {
               current = current.substring(0, current.length() - 1) + lines[i];
            } else if (isBlanksOrComments(current)) {
               current = lines[i];
            } else {
               commandList.add(current);
               current = lines[i];
            }
         }

         // A backslash on the last line has no following line to join, so it is simply removed.
         if (isConcatenate(current)) {
            current = current.substring(0, current.length() - 1);
         }

         if (!isBlanksOrComments(current)) {
            commandList.add(current);
         }
      }
      
      return commandList.toArray(new String[commandList.size()]);
   }
}
