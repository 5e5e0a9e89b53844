/*
 * Runs a wizard helper command as a workbench command whose id is the helper command's name, and
 * returns the string the command leaves under "result". The run method turns the helper arguments
 * into a parameter map and puts it, along with the caller's results map, into an argument map.
 * That map is a fresh one, or a Map object supplied by an eventParameters extension whose type
 * equals the command id. It then executes the command with checks and reads the result back out.
 * Execution failures are logged and yield null.
 */
package com.vmware.vide.project.wizard.ui;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.vib.UserInput;
import com.vmware.vide.project.config.vib.UserInputHelper;
import com.vmware.vide.project.config.vib.UserInputHelperCommand;
import com.vmware.vide.project.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * EclipseCommandRunner class is to handle the command, which is implemented as
 * the eclipse command.
 *
 */
public class EclipseCommandRunner extends UserInputHelperCommandRunner {

   /**
    * Key the executed command is expected to fill in the parameters map; its value becomes the
    * return value of run.
    */
   private static final String RESULT = "result";
   /**
    * An argument spelled exactly like this is not parsed as key=value; it passes the runner's
    * current text instead.
    */
   private static final String CURRENT_TEXT = "current_text";
   private static final String PARAMETERS = "parameters";
   private static final String RESULTS = "results";

   EclipseCommandRunner(SelectionEvent event,
         UserInputHelperCommand command, Map<String, String> properties,
         String text, UserInput inputdata,
         UserInputHelper helper) {
      super(event, command, properties, text, inputdata, helper);

   }

   /**
    * Create the command params from the Command args.
    *
    * @return the Map for the parameters
    */
   private Map<String, String> createCommandParameters() {
      Map<String, String> params = new HashMap<String, String>();
      // A later argument with the same key overwrites an earlier one.
      for (String arg : command.getArgs()) {
         if (arg.equals(CURRENT_TEXT)) {
            params.put(CURRENT_TEXT, this.text);
            continue;
         }

         // The argument splits at the first '='; for example "a=b=c" gives key "a" and value "b=c"
         // before property replacement. An argument with no '=' is stored with a null value.
         int index = arg.indexOf('=');
         String key = arg;
         String value = null;
         if (index != -1) {
            key = arg.substring(0, index);
            value =
                  Utils.replaceContent(arg.substring(index + 1), this.properties);
         }
         params.put(key, value);
      }

      return params;
   }

   @Override
   String run(Map<String, String> results) {
      String id = command.getCommand();
      ICommandService cmdService =
            PlatformUI.getWorkbench()
                  .getActiveWorkbenchWindow()
                  .getService(ICommandService.class);
      // An id with no defined command ends in NotDefinedException from executeWithChecks, which is
      // caught and logged below.
      Command cmd = cmdService.getCommand(id);
      Map<String, String> parameters = createCommandParameters();
      Map<String, Object> args = new HashMap<String, Object>();
      boolean fromExtensionPoint = false;
      // Extension point to let people use anything in the event to build
      // parameters.
      IConfigurationElement[] elements =
            ProjectPlugin.findExtensions("com.vmware.vide.project.eventParameters");
      // The first matching element whose class yields a Map is used and ends the search. Creation
      // failures and non-Map objects are printed, and the search goes on.
      for (IConfigurationElement e : elements) {
         if (e == null || e.getAttribute("type") == null) {
            continue;
         }
         String type = e.getAttribute("type");
         if (type.equals(id)) {
            String className = e.getAttribute("class");
            if (className != null) {
               Object object = null;
               try {
                  object = e.createExecutableExtension("class");
               } catch (Exception exception) {
                  System.out.println(exception.toString());
               }
               if (object instanceof Map) {
                  args = (Map) object;
                  fromExtensionPoint = true;
                  break;
               } else {
                  System.out.println("Extension point must implement "
                        + "Map<String, Object>");
               }
            }
         }
      }
      // These two entries are added alongside anything an extension-supplied map already holds.
      args.put(PARAMETERS, parameters);
      args.put(RESULTS, results);
      ExecutionEvent ee =
            new ExecutionEvent(null, args,
                  event, null);
      String result = null;
      try {
         cmd.executeWithChecks(ee);
         // The parameters are read back from the map that was actually passed in. If the command
         // never stored RESULT, the result stays null.
         if (fromExtensionPoint) {
            parameters = (Map<String, String>) args.get(PARAMETERS);
         } else {
            parameters =
                  (Map<String, String>) ee.getParameters().get(PARAMETERS);
         }
         result = parameters.get(RESULT);
      } catch (ExecutionException e) {
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null,
               e));
      } catch (NotDefinedException e) {
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null,
               e));
      } catch (NotEnabledException e) {
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null,
               e));
      } catch (NotHandledException e) {
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null,
               e));
      } finally {
         // Clears whichever argument map was used, including one supplied by an extension, on
         // success and failure alike.
         args.clear();
      }
      return result;
   }
}
