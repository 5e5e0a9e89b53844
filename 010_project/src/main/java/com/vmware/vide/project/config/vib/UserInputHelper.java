/*
 * Holds one input helper parsed by UserInput: a name and its commands, filled directly through
 * package-private fields, plus a string store read through getData and written through setData.
 * Cloning copies each command and the store, so a clone can change its own data without touching
 * the original.
 */
package com.vmware.vide.project.config.vib;

import com.vmware.vide.project.ProjectPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UserInputHelper implements Cloneable {

   // for Log
   private static ILog logger = ProjectPlugin.getDefault().getLog();

   String name;
   List<UserInputHelperCommand> commands;

   /**
    * Starts empty; setData overwrites earlier values, and getData returns null for keys never set.
    */
   Map<String, String> store = new HashMap<String, String>();

   public String getName() {
      return name;
   }

   public List<UserInputHelperCommand> getCommands() {
      return commands;
   }

   @Override
   public UserInputHelper clone() {
      UserInputHelper ret = null;

      try {
         // If this throws, the error is logged and null is returned.
         ret = (UserInputHelper) super.clone();
         if (commands != null) {
            ret.commands = new ArrayList<UserInputHelperCommand>();
            for (UserInputHelperCommand command : commands) {
               ret.commands.add(command.clone());
            }
         }
         // A fresh map is needed because super.clone would leave both objects sharing one store.
         ret.store = new HashMap<String, String>(store);
      } catch (CloneNotSupportedException e) {
         // impossible case
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null, e));
      }

      return ret;
   }

   public String getData(String property) {
      return store.get(property);
   }

   public void setData(String property, String value) {
      store.put(property, value);
   }
}
