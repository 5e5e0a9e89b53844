/*
 * Represents one input helper command: a command string, set by UserInput's parser, that may begin
 * with "builtin:" or "external:", and its argument list. getCommand strips whichever prefix is
 * present, so "builtin:browse" gives "browse", while a string with neither prefix is returned
 * unchanged.
 */
package com.vmware.vide.project.config.vib;

import com.vmware.vide.project.ProjectPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UserInputHelperCommand implements Cloneable {

   // for Log
   private static ILog logger = ProjectPlugin.getDefault().getLog();

   private final String BUILTIN = "builtin:";
   private final String EXTERNAL = "external:";

   String command;
   List<String> args;

   public String getCommand() {
      // The builtin check runs first, so a string starting with "builtin:" is never also treated
      // as external.
      if (isBuiltin()) {
         return command.substring(BUILTIN.length());
      } else if (isExternal()) {
         return command.substring(EXTERNAL.length());
      }

      return command;
   }

   public List<String> getArgs() {
      return args;
   }

   /**
    * The command string must be non-null here, yet UserInput keeps a command even when no id was
    * configured.
    */
   public boolean isBuiltin() {
      return command.startsWith(BUILTIN);
   }

   public boolean isExternal() {
      return command.startsWith(EXTERNAL);
   }

   @Override
   public UserInputHelperCommand clone() {
      UserInputHelperCommand ret = null;

      try {
         ret = (UserInputHelperCommand) super.clone();
      } catch (CloneNotSupportedException e) {
         // impossible case
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null, e));
      }

      if (args != null) {
         // The argument list is copied so the clone and the original do not share it.
         ret.args = new ArrayList<String>(args);
      }

      return ret;
   }
}
