/*
 * Runs a configured project command to completion and keeps the properties it answers with. start
 * picks the path from the command id. The external path builds a process from the id and args
 * after placeholder filling, reads KEY=VALUE lines from stdout and drains stderr on a second
 * thread. The other path hands a copy of the properties plus the args to an Eclipse command and
 * keeps the map its handler fills. getProjectCommandProperties only has an answer after start has
 * returned; it is null if start failed or was never called.
 */
package com.vmware.vide.project.config.wizard.project;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.utils.StreamReaderThread;
import com.vmware.vide.project.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Runs a project configurator or validator command and collects its answer as properties. An id
 * "external:program" runs that program with the args (placeholders filled in) and reads
 * "KEY=VALUE" lines from its output; any other id runs that Eclipse command, whose handler gets
 * the properties under "parameters" and puts its answer in the "results" map.
 */
public class ProjectCommandRunner {
   /**
    * Prefix marking a program to run; the rest of the id, after placeholder filling, becomes the
    * first command-line element.
    */
   private static final String EXTERNAL = "external:";
   /**
    * Keys in the ExecutionEvent parameter map: the handler finds its input properties under the
    * first and the map to write its answers into under the second.
    */
   private static final String PARAMETERS = "parameters";
   private static final String RESULTS = "results";

   private final IProject project;
   private final ProjectCommand command;
   private final Map<String, String> properties;
   /**
    * Set only when a run succeeds; start resets it to null on any failure.
    */
   private Map<String, String> results;

   /**
    * The properties map is kept by reference, not copied, so changes the caller makes before start
    * are seen by the run.
    */
   private ProjectCommandRunner(IProject project, ProjectCommand command, Map<String, String> properties) {
      this.project = project;
      this.command = command;
      this.properties = properties;
   }

   public static ProjectCommandRunner createProjectCommandRunner(IProject project, ProjectCommand command,
         Map<String, String> properties) {
      return new ProjectCommandRunner(project, command, properties);
   }

   /**
    * Runs the command and returns when it has finished.
    */
   public void start() {
      // Any exception from either path, including a non-zero exit status, is logged to the plug-in
      // log and not passed on to the caller.
      try {
         if (command.getCommand().startsWith(EXTERNAL)) {
            runExternal();
         } else {
            runEclipseCommand();
         }
      } catch (Exception e) {
         // Clears the answer from an earlier successful start, so a failed rerun does not leave
         // stale results behind.
         results = null;
         ProjectPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, ProjectPlugin.PLUGIN_ID,
               "Failed to run the project command " + command.getCommand(), e));
      }
   }

   public Map<String, String> getProjectCommandProperties() {
      return results;
   }

   /**
    * Fills {{...}} placeholders through Utils.replaceContent, then swaps in the value of every key
    * that itself begins with %, matched literally. Example: with %IMPORT_PROJECT_DIR% mapped to
    * /ws/p, the text %IMPORT_PROJECT_DIR%/x becomes /ws/p/x. Keys with a null value are left in
    * place.
    */
   private String fill(String text) {
      String value = Utils.replaceContent(text, properties);
      for (Map.Entry<String, String> e : properties.entrySet()) {
         // keys such as %IMPORT_PROJECT_DIR% stand for themselves in the text
         if (e.getKey().startsWith("%") && e.getValue() != null) {
            value = value.replace(e.getKey(), e.getValue());
         }
      }
      return value;
   }

   private void runExternal() throws Exception {
      List<String> cmdline = new ArrayList<String>();
      cmdline.add(fill(command.getCommand().substring(EXTERNAL.length())));
      for (String arg : command.getArgs()) {
         cmdline.add(fill(arg));
      }
      // ProcessBuilder passes each list element as one argument with no shell, so spaces inside a
      // filled value do not split it.
      ProcessBuilder pb = new ProcessBuilder(cmdline);
      // Working directory: the project location if there is one, else the absolute project path
      // property, else the JVM's current directory, which ProcessBuilder uses when none is set.
      if (project != null && project.getLocation() != null) {
         pb.directory(project.getLocation().toFile());
      } else if (properties.containsKey(ProjectData.PROP_ABSOLUTE_PROJECT_PATH)) {
         pb.directory(new File(properties.get(ProjectData.PROP_ABSOLUTE_PROJECT_PATH)));
      }
      Process process = pb.start();
      // Closing stdin at once means a program that reads input sees end of file instead of
      // waiting.
      process.getOutputStream().close();
      // stderr is drained on its own thread so the program cannot block on a full error pipe while
      // stdout is read here.
      StreamReaderThread err = new StreamReaderThread("stderr", process.getErrorStream(),
            ProjectPlugin.getDefault().getLog(), null);
      err.start();
      Map<String, String> answer = new HashMap<String, String>();
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      int exitCode;
      try {
         String line;
         // Only lines whose first = comes after at least one character count; both sides are
         // trimmed, and a later line with the same key overwrites an earlier one. Example: " NAME
         // = demo " gives NAME to demo, while "=x" and lines without = are ignored.
         while ((line = out.readLine()) != null) {
            int index = line.indexOf('=');
            if (index > 0) {
               answer.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
            }
         }
         // Waits for exit only after stdout has reached end of file.
         exitCode = process.waitFor();
      } catch (Exception e) {
         // On a read or wait failure the process is killed, then the exception goes on to start,
         // which logs it.
         process.destroy();
         throw e;
      } finally {
         out.close();
      }
      // Joining the stderr thread first makes its collected text complete before it is printed.
      err.join();
      if (!err.getRead().isEmpty()) {
         System.err.print(err.getRead());
      }
      // A non-zero exit discards everything parsed from stdout.
      if (exitCode != 0) {
         throw new Exception("Command exited with status " + exitCode);
      }
      results = answer;
   }

   @SuppressWarnings("unchecked")
   private void runEclipseCommand() throws Exception {
      ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
      Command cmd = service.getCommand(command.getCommand());
      // Starts from a copy of all properties, so args add to or override entries without changing
      // the caller's map.
      Map<String, String> parameters = new HashMap<String, String>(properties);
      // An arg k=v sets k to v with placeholders filled; an arg without =, or beginning with =, is
      // put whole with a null value. Example: MODE={{PROJECT}} with PROJECT=demo gives MODE to
      // demo.
      for (String arg : command.getArgs()) {
         int index = arg.indexOf('=');
         if (index > 0) {
            parameters.put(arg.substring(0, index), fill(arg.substring(index + 1)));
         } else {
            parameters.put(arg, null);
         }
      }
      Map<String, Object> args = new HashMap<String, Object>();
      args.put(PARAMETERS, parameters);
      Map<String, String> answer = new HashMap<String, String>();
      args.put(RESULTS, answer);
      // Runs the handler and throws when the command is not defined, not enabled or not handled;
      // start logs that.
      cmd.executeWithChecks(new ExecutionEvent(cmd, args, project, null));
      // Whatever the handler wrote into the map becomes the result, an empty map if it wrote
      // nothing.
      results = answer;
   }
}
