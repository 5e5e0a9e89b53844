/*
 * Base class for running a user-input helper command. The factory chooses a builtin, external or
 * Eclipse runner from the command's flags. Each runner keeps the triggering event, command,
 * property map, text, input and helper that it was given. Subclasses implement run and read the
 * command's "name=value" arguments through the protected accessors. String and integer values have
 * properties substituted by Utils.replaceContent; multiple values do not.
 */
package com.vmware.vide.project.wizard.ui;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.vib.UserInput;
import com.vmware.vide.project.config.vib.UserInputHelper;
import com.vmware.vide.project.config.vib.UserInputHelperCommand;
import com.vmware.vide.project.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.events.SelectionEvent;

abstract class UserInputHelperCommandRunner
{
   protected static final ILog logger = ProjectPlugin.getDefault().getLog();
   
   /**
    * Arguments have the form name=value, and getNameKey adds this separator to make the matching
    * prefix.
    */
   private static final char NAME_VALUE_SEPARATOR = '=';
   
   protected final SelectionEvent event;
   protected final UserInputHelperCommand command;
   protected final Map<String, String> properties;
   protected final String text;
   protected final UserInput inputdata;
   protected final UserInputHelper helper;
   
   UserInputHelperCommandRunner(SelectionEvent event, UserInputHelperCommand command, 
         Map<String, String> properties, String text, UserInput inputdata, UserInputHelper helper)
   {
      this.event = event;
      this.command = command;
      this.properties = properties;
      this.text = text;
      this.inputdata = inputdata;
      this.helper = helper;
   }
   
   abstract String run(Map<String, String> properties);
   
   public static UserInputHelperCommandRunner
     createCommandRunner(SelectionEvent event, UserInputHelperCommand command,
         Map<String, String> properties, String text, UserInput inputdata, UserInputHelper helper)
   {
      // Builtin is checked before external, and any other command gets the Eclipse runner.
      if (command.isBuiltin()) {
         return BuiltinCommandRunner.createRunner(event, command, properties, text, inputdata, helper);
      } else if (command.isExternal()) {
         return new ExternalCommandRunner(event, command, properties, text, inputdata, helper);
      } else {
         return new EclipseCommandRunner(event, command, properties, text, inputdata, helper);
      }
   }
      
   private String getNameKey(String argName)
   {
      return argName + NAME_VALUE_SEPARATOR;
   }
   
   /**
    * The first argument that starts with "name=" wins, and the rest after the '=' has properties
    * substituted. Example: "timeout=30" with the name "timeout" gives "30". Returns null when no
    * argument matches.
    */
   private String getArgValue(UserInputHelperCommand command, Map<String, String> properties, String argName)
   {
      String key = getNameKey(argName);
      
      for (String arg: command.getArgs()) {
         if (arg.startsWith(key)) {
            String val = arg.substring(key.length());
            return Utils.replaceContent(val, properties);
         }
      }
      
      return null;
   }
   
   protected String getArgValue(String argName)
   {
      return getArgValue(command, properties, argName);
   }
   
   private boolean getArgBooleanValue(UserInputHelperCommand command, Map<String, String> properties, String argName)
   {
      // A bare "name" argument counts as true; otherwise "name=true" in any letter case is true,
      // and a missing argument or any other value is false.
      if (command.getArgs().contains(argName)) {
         return true;
      }
      
      String val = getArgValue(command, properties, argName);
      return Boolean.parseBoolean(val);
   }
   
   protected boolean getArgBooleanValue(String argName)
   {
      return getArgBooleanValue(command, properties, argName);
   }
   
   private Integer getArgIntValue(UserInputHelperCommand command, Map<String, String> properties, String argName)
   {
      String key = getNameKey(argName);
      
      // Unlike getArgValue, a value that is not a number is logged and later matches are tried.
      // Example: "n=abc" followed by "n=5" gives 5; null when none parse.
      for (String arg: command.getArgs()) {
         if (arg.startsWith(key)) {
            String val = Utils.replaceContent(arg.substring(key.length()), properties);
            try {
               return new Integer(val);
            } catch (NumberFormatException e) {
               logger.log(new Status(Status.ERROR, "com.vmware.vide.project", "Bad value " + val, e));
            }
         }
      }
      
      return null;
   }
   
   protected Integer getArgIntValue(String argName)
   {
      return getArgIntValue(command, properties, argName);
   }
   
   /**
    * Collects every "name=" argument in order, without property substitution; returns null rather
    * than an empty array when none match.
    */
   private String[] getArgMultipleValues(UserInputHelperCommand command, Map<String, String> properties, String argName)
   {
      String key = getNameKey(argName);
      List<String> values = null;
      
      for (String arg: command.getArgs()) {
         if (arg.startsWith(key)) {
            if (values == null) {
               values = new ArrayList<String>();
            }
            values.add(arg.substring(key.length()));
         }
      }
      
      if (values == null) {
         return null;
      }
      
      return values.toArray(new String[values.size()]);
   }
   
   protected String[] getArgMultipleValues(String argName)
   {
      return getArgMultipleValues(command, properties, argName);
   }
}
