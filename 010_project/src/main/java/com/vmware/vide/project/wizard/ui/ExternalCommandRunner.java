package com.vmware.vide.project.wizard.ui;

import com.vmware.vide.project.config.vib.UserInput;
import com.vmware.vide.project.config.vib.UserInputHelper;
import com.vmware.vide.project.config.vib.UserInputHelperCommand;
import com.vmware.vide.project.utils.StreamReaderThread;
import com.vmware.vide.project.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.events.SelectionEvent;

/**
 * ExternalCommandRunner will run an external program in wizard
 *
 */
public class ExternalCommandRunner extends UserInputHelperCommandRunner {

   /**
    * Arguments with this prefix steer the runner and are never passed to the process, except
    * control:current_text.
    */
   private static final String CMD_CONTROL = "control:";

   private static final String CURRENT_TEXT = "current_text";
   private static final String CMD_CONTROL_PIPE = CMD_CONTROL + "pipe";
   private static final String CMD_CONTROL_CHARSET = CMD_CONTROL + "charset";
   private static final String CMD_CONTROL_KEEPEOL = CMD_CONTROL + "keepeol";
   private static final String CMD_CONTROL_READFROM = CMD_CONTROL + "readfrom";
   private static final String READFROM_SEPARATOR = ";";
   // Constants for control:readfrom;
   private static final String READFROM_OUT = "out";
   private static final String READFROM_ERR = "err";
   private static final String READFROM_EXIT = "exit";

   private static final String MSG_UNSUPPORTED_CHARSET =
         "Specified charset [%s] is not supported. Use default charset.";

   ExternalCommandRunner(SelectionEvent event,
         UserInputHelperCommand command, Map<String, String> properties,
         String text, UserInput inputdata,
         UserInputHelper helper) {
      super(event, command, properties, text, inputdata, helper);
   }

   /*
    * Builds the command line from the command and its arguments, with
    * properties replaced. control:xxx arguments are left out, except
    * control:current_text, which is replaced by the given text.
    */
   String[] getCommandLine(UserInputHelperCommand command,
         Map<String, String> properties, String text) {
      List<String> cmdline = new ArrayList<String>();
      // For command "ls" with arguments "-l" and "control:current_text" and text "abc", the line
      // is ls, -l, abc. The text is passed without property replacement.
      cmdline.add(Utils.replaceContent(command.getCommand(), properties));
      for (String arg : command.getArgs()) {
         if (arg.startsWith(CMD_CONTROL)) {
            // Filter control:xxx argument
            if (arg.equals(CMD_CONTROL + CURRENT_TEXT)) {
               cmdline.add(text);
            }
         } else {
            cmdline.add(Utils.replaceContent(arg, properties));
         }
      }
      return cmdline.toArray(new String[cmdline.size()]);
   }

   /**
    * Checks if the command needs to be piped data to stdin
    *
    * @return true if the command needs to receive data over stdin, otherwise
    *         false
    */

   private boolean isPipe() {
      return getArgBooleanValue(CMD_CONTROL_PIPE);
   }

   /**
    * Checks if the last eol needs to be kept
    *
    * @return true if the last eol needs to be kept
    */
   private boolean keepEol() {
      return getArgBooleanValue(CMD_CONTROL_KEEPEOL);
   }

   /**
    * Return charset name if specified, othewise null
    *
    * @return charset name to decode command input/output if specified,
    *         otherwise null
    */
   private String getCharsetName() {
      String charset = getArgValue(CMD_CONTROL_CHARSET);
      if (charset != null) {
         // An unsupported name is logged as a warning and null is returned, so the platform
         // default charset applies.
         if (Charset.isSupported(charset)) {
            return charset;
         } else {
            String msg = String.format(MSG_UNSUPPORTED_CHARSET, charset);
            logger.log(new Status(IStatus.WARNING, "com.vmware.vide.project",
                  msg));
         }
      }
      return null;
   }

   private String getResultReadfrom(String readfrom, StreamReaderThread ot,
         StreamReaderThread et, Process process) {
      StringBuilder sb = new StringBuilder();
      // The parts are appended in the order given, with no separator. With stdout "ok" and exit
      // code 0, "out;exit" gives "ok0". Unknown tokens are logged and skipped.
      String froms[] = readfrom.split(READFROM_SEPARATOR);
      for (String from : froms) {
         if (from.equals(READFROM_OUT)) {
            sb.append(ot.getRead());
         } else if (from.equals(READFROM_ERR)) {
            sb.append(et.getRead());
         } else if (from.equals(READFROM_EXIT)) {
            // exitValue needs a finished process, and run calls waitFor before this point.
            int retVal = process.exitValue();
            sb.append(retVal);
         } else {
            String msg =
                  String.format("Unexpected value [%s] is specified in readfrom.", from);
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project",
                  msg));
         }
      }
      return sb.toString();
   }

   private void writeToStdin(Process process) {
      OutputStream out = process.getOutputStream();
      String charsetName = getCharsetName();
      // The text is encoded in the chosen charset or the platform default. The stream is always
      // closed so the process sees end of input.
      byte[] inputs = null;
      try {
         if (charsetName != null) {
            inputs = text.getBytes(charsetName);
         } else {
            inputs = text.getBytes();
         }
         out.write(inputs);
         out.flush();
      } catch (UnsupportedEncodingException e) {
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null,
               e));
      } catch (IOException e) {
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null,
               e));
      } finally {
         try {
            out.close();
         } catch (IOException e) {
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project",
                  null, e));
         }
      }
   }

   private String removeTheLastEol(String result) {
      // Exactly one trailing line end is removed: "a\r\n" becomes "a", "a\n\n" becomes "a\n", and
      // "\n" becomes "". An empty string stays empty.
      if (result.length() > 1) {
         if (result.endsWith("\r\n")) {
            result = result.substring(0, result.length() - 2);
         } else if (result.endsWith("\n") || result.endsWith("\r")) {
            result = result.substring(0, result.length() - 1);
         }
      } else if (result.length() > 0) {
         if (result.endsWith("\n") || result.endsWith("\r")) {
            result = result.substring(0, result.length() - 1);
         }
      }
      return result;
   }

   @Override
   String run(Map<String, String> results) {
      String[] cmdline = getCommandLine(command, this.properties, this.text);
      ProcessBuilder pb = new ProcessBuilder(cmdline);
      StreamReaderThread ot = null;
      StreamReaderThread et = null;
      try {
         // Start to execute command
         Process process = pb.start();

         // Read STDOUT and STDERR output.
         String charset = getCharsetName();
         // Both readers start before stdin is written and before waiting, so a full output pipe
         // cannot block the child while this thread waits.
         ot =
               new StreamReaderThread(new StringBuilder(String.valueOf(cmdline[0])).append(
                     " reading stdout")
                     .toString(), process.getInputStream(), logger,
                     charset);
         et =
               new StreamReaderThread(new StringBuilder(String.valueOf(cmdline[0])).append(
                     " reading stderr")
                     .toString(), process.getErrorStream(), logger,
                     charset);
         ot.start();
         et.start();

         if (isPipe()) {
            // Write input texts to stdin
            writeToStdin(process);
         }
         // The readers are joined after the process exits so all output is collected before the
         // result is built.
         process.waitFor();
         ot.join();
         et.join();

         String result;
         String readfrom = getArgValue(CMD_CONTROL_READFROM);
         if (readfrom != null) {
            result = getResultReadfrom(readfrom, ot, et, process);
         } else {
            result = ot.getRead();
         }
         if (!keepEol()) {
            result = removeTheLastEol(result);
         }
         // Properties in the command output are replaced before the result is returned.
         result = Utils.replaceContent(result, this.properties);
         result = extractResults(result, results);

         return result;
      } catch (IOException e) {
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null,
               e));
      } catch (InterruptedException e) {
         // An interruption is logged at INFO level and ends in a null result.
         logger.log(new Status(IStatus.INFO, "com.vmware.vide.project", null,
               e));
      } finally {
         // Stop reading threads
         if (ot != null && ot.isAlive()) {
            ot.kill();
         }
         if (et != null && et.isAlive()) {
            et.kill();
         }
      }
      // This is reached only after an IOException or an interruption.
      return null;
   }

   /**
    * To extract multiple selected values.
    * Currently the result is returned unchanged.
    *
    * @param result - the result which command echoed to standard out
    * @param results - results table which corresponds to the current result
    * @return result for display
    */
   private String extractResults(String result, Map<String, String> results) {
      // Not implemented yet.
      return result;
   }

}
