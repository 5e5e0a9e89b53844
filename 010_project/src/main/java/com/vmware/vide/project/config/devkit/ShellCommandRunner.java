/*
 * Launches an external command in the project's working directory and streams its stdout and
 * stderr line by line to the default console, after echoing the command with a "$ " prefix. The
 * command string is split into program and arguments, the directory comes from getExecPath, and
 * the child's environment is adjusted by configureEnvironments before start. Progress is reported
 * to the monitor in steps of 10, 10 and 80 out of 100. When a project is given, it is refreshed
 * after the process exits so that files the command wrote become visible in the workspace.
 */
package com.vmware.vide.project.config.devkit;

import com.vmware.vide.project.utils.Utils;
import com.vmware.vide.utils.symbol.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/*
 * Runs a shell command and writes its output to the default console.
 */

public class ShellCommandRunner extends AbstractCommandRunner {
   public static final String COMMAND_ID = "shcommand";
   
   /**
    * Shared instance handed out by getDefault; the constructor is public, so callers can still
    * create others.
    */
   private static ShellCommandRunner shellcommand = new ShellCommandRunner();
   
   public ShellCommandRunner() {
      super(COMMAND_ID);
   }
   
   public static ShellCommandRunner getDefault() {
      return shellcommand;
   }

   @Override
   public IStatus execute(Shell shell, IProject project, String command, int sequence, Map<String, String>commandproperties, Map<String, String>envs, IProgressMonitor monitor) throws Exception {
      // Rejected before the monitor is touched, so beginTask and done are not called for a null or
      // empty command.
      if (command == null || command.isEmpty()) {
         throw Utils.createCommandExecutionException("Insufficient information ", null);
      }

      try {
         monitor.beginTask(command, 100);
         writeMsgInDefaultConsole("$ " + command, null);
         // The tokens returned by StringUtil become the program and its arguments; ProcessBuilder
         // starts that program directly.
         ProcessBuilder procbuilder = new ProcessBuilder(StringUtil.convertCommandLineToCommandAndArgs(command));
         procbuilder.directory(getExecPath(project, commandproperties));
         // environment() starts as a copy of this JVM's environment, and changes to it affect only
         // the child process.
         Map<String, String> environments = procbuilder.environment();
         configureEnvironments(environments, envs);
         monitor.worked(10);
         final Process process = procbuilder.start();
         final BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
         // Stderr is drained on its own thread and shown in red
         Thread  erroutthread = new Thread() {
            // Stays null when no current display is found, and then stderr lines are written with
            // null, as stdout lines are.
            Color red = null;

            @Override
            public void run() {
               // syncExec blocks this worker until the UI thread has looked up the color, so red
               // is set before the first stderr line is written.
               Display.getDefault().syncExec(new Runnable() {
                  @Override
                  public void run() {
                     Display display = Display.getCurrent();
                     if (display != null) {
                        red = display.getSystemColor(SWT.COLOR_RED);
                     }
                  }
               });
               try {
                  String erroutput = "";
                  while ((erroutput = error.readLine()) != null) {
                     writeMsgInDefaultConsole(erroutput, red);
                  }
               } catch (IOException e) {
                  System.err.print(e.getMessage());
               } finally {
                  try {
                     error.close();
                  } catch (IOException e) {
                     System.err.print(e.getMessage());
                  }
               }
            }
         };
         erroutthread.start();
         monitor.worked(10);
         BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
         String stdoutput = "";
         // Ends when stdout closes. The method then waits for the process to exit but not for the
         // stderr thread, and returns OK whatever the command's exit status.
         try {
            while ((stdoutput = output.readLine()) != null) {
               writeMsgInDefaultConsole(stdoutput, null);
            }
         } finally {
            // Closing the child's stdin as well lets a command that reads input see end of stream
            // instead of waiting.
            output.close();
            process.getOutputStream().close();
         }
         process.waitFor();
         monitor.worked(80);
         // Infinite depth picks up files the command created or changed anywhere under the
         // project.
         if (project != null) {
            project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
         }
      } catch (Exception e) {
         // Rethrown unchanged; the catch exists only alongside the finally that ends the monitor
         // task on success and failure.
         throw e;
      } finally {
         monitor.done();
      }
      return Status.OK_STATUS;
   }

   @Override
   public boolean isBlock() {
      return true;
   }
   
   /**
    * Falls back to the project location when ExecutePath is absent, empty, or does not resolve to
    * an existing directory. A path containing PROJECT_PATH has that placeholder filled with the
    * project's absolute path through Utils.replaceContent. A relative result is checked by
    * java.io.File against the JVM's current directory.
    */
   private File getExecPath(IProject project, Map<String, String> commandproperties) {
      File projectpath = project.getLocation().toFile();
      String pathname = commandproperties.get("ExecutePath");
      if (pathname == null || pathname.isEmpty()) {
         return projectpath;
      }
      if (pathname.indexOf("PROJECT_PATH") >= 0) {
         Map<String, String> projproperties = new HashMap<String, String>();
         projproperties.put("PROJECT_PATH", projectpath.getAbsolutePath());
         pathname = Utils.replaceContent(pathname, projproperties);
      }
      File execpath = new File(pathname);
      if (execpath.exists() && execpath.isDirectory()) {
         return execpath;
      }
      return projectpath;
   }
}
