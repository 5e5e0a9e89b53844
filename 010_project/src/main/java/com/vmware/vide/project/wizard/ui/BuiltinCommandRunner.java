package com.vmware.vide.project.wizard.ui;

import com.vmware.vide.project.config.vib.UserInput;
import com.vmware.vide.project.config.vib.UserInputHelper;
import com.vmware.vide.project.config.vib.UserInputHelperCommand;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Base class for built-in commands.
 * Currently file and dir command is supported
 *
 */
public abstract class BuiltinCommandRunner
      extends UserInputHelperCommandRunner {

   private static final String FILTER_PATH = "filter_path";
   private static final String FORCE_FILTER_PATH = "force_filter_path";
   private static final String LAST_PATH_ID = "last_path_id";

   /**
    * Factory method to allocate corresponding command runner.
    *
    * @param event - SWT selection event
    * @param command - user input helper command
    * @param properties - properties to replace
    * @param text - command text
    * @param inputdata - user data from vib
    * @param helper - user input helper
    * @return corresponding command runner on success, and null on failure
    */
   static BuiltinCommandRunner createRunner(SelectionEvent event,
         UserInputHelperCommand command, Map<String, String> properties,
         String text, UserInput inputdata,
         UserInputHelper helper) {
      // The command name must not be null and is matched exactly: only "file" and "dir" get a
      // runner, and any other name yields null.
      if (command.getCommand().equals("file")) {
         return new FileDialogCommandRunner(event, command, properties, text,
               inputdata, helper);
      }
      if (command.getCommand().equals("dir")) {
         return new DirectoryDialogCommandRunner(event, command, properties,
               text,
               inputdata, helper);
      }
      return null;
   }

   BuiltinCommandRunner(SelectionEvent event,
         UserInputHelperCommand command, Map<String, String> properties,
         String text, UserInput inputdata,
         UserInputHelper helper) {
      super(event, command, properties, text, inputdata, helper);
   }

   /**
    * The key is scoped per command, with an optional id. Command "file" with last_path_id "src"
    * gives "file.last_path_id.src"; without the argument it is "file.last_path_id", so all such
    * file commands share one remembered path.
    */
   private static String getLastPathKey(BuiltinCommandRunner runner) {
      StringBuilder sb = new StringBuilder(runner.command.getCommand());
      sb.append('.');
      sb.append(LAST_PATH_ID);
      String id = runner.getArgValue(LAST_PATH_ID);
      if (id != null) {
         sb.append('.');
         sb.append(id);
      }
      return sb.toString();
   }

   /**
    * Returns path to set to dialog.
    * The path can be specified by an argument, or remembered from previous
    * run for the corresponding command. The later takes precedence.
    * If force_filter_path is specified as true, an argument takes precedence.
    *
    * @param runner - command runner on context
    * @return a path to set to dialog
    */
   private static String getFilterPath(BuiltinCommandRunner runner) {
      // The order is: a forced filter_path argument, then the remembered path, then a plain
      // filter_path argument. The result is null when none of these exists.
      String filter = runner.getArgValue(FILTER_PATH);
      if (filter != null && runner.getArgBooleanValue(FORCE_FILTER_PATH)) {
         // Use filter as its force_filter_path is set to true
         return filter;
      }

      // The remembered path is written back by each runner after its dialog closes.
      String lastPath = runner.helper.getData(getLastPathKey(runner));
      if (lastPath == null && filter != null) {
         return filter;
      }
      return lastPath;
   }

   /**
    * FileDialogCommandRunner class is a command runner to call up a file
    * dialog.
    */
   static class FileDialogCommandRunner extends BuiltinCommandRunner {

      private static final String MULTIPLE = "multiple";
      private static final String TEXT = "text";
      private static final String FILENAME = "filename";
      private static final String FILTER_EXTENSION = "filter_extension";
      private static final String FILTER_INDEX = "filter_index";
      private static final String FILTER_NAME = "filter_name";
      private static final String FULLPATH = "fullpath";
      private static final String SEPARATOR = "separator";
      private static final String DEFAULT_FILE_SEPARATOR = ",";

      FileDialogCommandRunner(SelectionEvent event,
            UserInputHelperCommand command, Map<String, String> properties,
            String text,
            UserInput inputdata, UserInputHelper helper) {
         super(event, command, properties, text, inputdata, helper);
      }

      @Override
      String run(Map<String, String> results) {
         // The dialog opens in open mode. SWT.MULTI is added only when the "multiple" argument is
         // true, and the multi-file branch below tests for it.
         int style = SWT.OPEN;
         if (getArgBooleanValue(MULTIPLE)) {
            style |= SWT.MULTI;
         }
         FileDialog dlg = new FileDialog(event.display.getActiveShell(), style);
         String title = getArgValue(TEXT);
         if (title == null) {
            title = inputdata.getTitle();
         }
         dlg.setText(title);
         String filename = getArgValue(FILENAME);
         if (filename != null) {
            dlg.setFileName(filename);
         }
         String[] extensions = getArgMultipleValues(FILTER_EXTENSION);
         // The filter index and filter names are applied only when extensions are given.
         if (extensions != null) {
            dlg.setFilterExtensions(extensions);
            Integer index = getArgIntValue(FILTER_INDEX);
            if (index != null) {
               // An index at or past the end of the extensions is logged and replaced by 0 before
               // it reaches the dialog.
               if (index >= extensions.length) {
                  logger.log(new Status(IStatus.ERROR,
                        "com.vmware.vide.project",
                        "Filter index exceeds the size of the filter "
                              + "extensions array. The index is adjusted to 0."));
                  index = 0;
               }
               dlg.setFilterIndex(index);
            }
            String[] filterNames = getArgMultipleValues(FILTER_NAME);
            if (filterNames != null) {
               // A count mismatch is only logged; the names are still passed to the dialog as
               // given.
               if (extensions.length != filterNames.length) {
                  logger.log(new Status(IStatus.ERROR,
                        "com.vmware.vide.project",
                        "Number of filter names does not mutch with"
                              + " the number of extension filters."));
               }
               dlg.setFilterNames(filterNames);
            }
         }
         String filterPath = BuiltinCommandRunner.getFilterPath(this);
         dlg.setFilterPath(filterPath);
         String result = dlg.open();
         // In multi mode, the value from open() is replaced by the joined list of names whenever
         // at least one file was picked. Otherwise the value from open() is returned unchanged.
         if ((style & SWT.MULTI) != 0) {
            // Multiple files are specified
            // note path includes trailing separators as if it is local path
            boolean fullpath = getArgBooleanValue(FULLPATH);
            String separator = getArgValue(SEPARATOR);
            if (separator == null) {
               separator = DEFAULT_FILE_SEPARATOR;
            }
            String[] files = dlg.getFileNames();
            if (files.length != 0) {
               StringBuilder sb = new StringBuilder();
               String prepPath = "";
               // Only the first character of file.separator is used. With filter path "/tmp",
               // files a.c and b.c and separator ",", the result is "/tmp/a.c,/tmp/b.c"; without
               // fullpath it is "a.c,b.c".
               if (fullpath) {
                  // Construct current path to prepend each file
                  prepPath =
                        new StringBuilder(String.valueOf(dlg.getFilterPath())).append(
                              System.getProperty("file.separator")
                                    .charAt(0)).toString();
                  sb.append(prepPath);
               }
               sb.append(files[0]);
               for (int i = 1; i < files.length; ++i) {
                  sb.append(separator);
                  sb.append(prepPath);
                  sb.append(files[i]);
               }
               result = sb.toString();
            }
         }

         // The dialog's current filter path is stored even when the dialog was cancelled, so the
         // next run opens there.
         helper.setData(getLastPathKey(this), dlg.getFilterPath());
         return result;
      }
   }

   /**
    * DirectoryDialogCommandRunner is a class to handle built-in dir command.
    */
   static class DirectoryDialogCommandRunner extends BuiltinCommandRunner {

      private static final String TEXT = "text";
      private static final String MESSAGE = "message";

      DirectoryDialogCommandRunner(SelectionEvent event,
            UserInputHelperCommand command, Map<String, String> properties,
            String text, UserInput inputdata,
            UserInputHelper helper) {
         super(event, command, properties, text, inputdata, helper);
      }

      @Override
      String run(Map<String, String> results) {
         // The title and message fall back to the input's title and description when no argument
         // gives them.
         DirectoryDialog dlg =
               new DirectoryDialog(event.display.getActiveShell(), SWT.SAVE);
         String title = getArgValue(TEXT);
         if (title == null) {
            title = inputdata.getTitle();
         }
         dlg.setText(title);
         String message = getArgValue(MESSAGE);
         if (message == null) {
            message = inputdata.getDescription();
         }
         dlg.setMessage(message);
         String filterPath = BuiltinCommandRunner.getFilterPath(this);
         dlg.setFilterPath(filterPath);
         String result = dlg.open();
         // The last path is stored under the same per-command key that getFilterPath reads.
         helper.setData(getLastPathKey(this), dlg.getFilterPath());
         return result;
      }
   }
}
