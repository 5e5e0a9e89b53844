/*
 * Turns log browser actions into command lines for the vmwb-lbcli tool and appends each line to
 * one shared IScriptRecording, so replaying the script repeats the actions. Each recorder call
 * builds a single block in a StringBuilder: a blank line, sometimes a comment line using the
 * recording's comment prefix, the executable name, a subcommand word, then quoted options for the
 * non-null arguments, ending in a newline. saveFilter also writes the filter XML to a file beside
 * the recording and passes that file's name to the command. Calls with no command equivalent
 * become comment lines through appendUnhandledCommand. Nothing is returned; all output goes to the
 * recording.
 */
package com.vmware.vide.vlogbrowser.core.script.recorder;

import com.vmware.vide.utils.script.recorder.IScriptRecording;
import com.vmware.vide.vlogbrowser.core.script.api.ILogBrowserScriptRecorder;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state beyond the recording, so each method's output depends only on its arguments and
 * on the recording's comment prefix and file.
 */
class LogBrowserShellScriptRecorder implements ILogBrowserScriptRecorder {

   private static final Logger logger = LoggerFactory
         .getLogger(LogBrowserShellScriptRecorder.class);

   private static final String EXE_NAME = "vmwb-lbcli";

   /**
    * Only the starting capacity of each StringBuilder; longer commands make the builder grow.
    */
   private static final int AVE_CMD_LENGTH = 256;
   private static final String EOL = "\n"; 
   
   /**
    * Set once by the constructor; every method appends its block here, and it also supplies the
    * comment prefix and, for saveFilter, the target directory.
    */
   private IScriptRecording recording;

   
   public LogBrowserShellScriptRecorder(IScriptRecording recording)
   {
      this.recording = recording;
   }
   
   @Override
   public void defineLog(String typeName, File file) {
      
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      // The leading newline puts a blank line before every recorded command, so consecutive
      // commands stay on separate lines whatever the recording ended with.
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("define ");
      // The absolute path is appended without quotes, unlike the quoted option values; typeName
      // does not appear in the command.
      buffer.append(getFilePathForScript(file));
      buffer.append(EOL);
      
      recording.append(buffer);
   }

   @Override
   public void selectLog(String prjName, String hostName, String logxType, String path) {

      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("select ");
      
      // An option is written only when its argument is non-null, and an empty string still yields
      // an empty quoted value. For example, prjName "p", path "/x" and the rest null give
      // vmwb-lbcli select --project="p" --path="/x" followed by a newline, with a space before the
      // newline.
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (hostName != null)
      {
         buffer.append("--host=");
         buffer.append("\"");
         buffer.append(hostName);
         buffer.append("\" ");
      }
      
      if (logxType != null)
      {
         buffer.append("--type=");
         buffer.append("\"");
         buffer.append(logxType);
         buffer.append("\" ");
      }
      
      if (path != null)
      {
         buffer.append("--path=");
         buffer.append("\"");
         buffer.append(path);
         buffer.append("\" ");
      }
      
      buffer.append(EOL);
      
      recording.append(buffer);
   }

   @Override
   public void getCount(String prjName, String resName) {
      
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("count ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      buffer.append(EOL);
      
      recording.append(buffer);
   }

   @Override
   public void getEntryList(String prjName, String resName, 
         String filterString, String firstIndex, String count) {
      
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("print ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      if (filterString != null)
      {
         // A non-null filterString adds only the bare --filter flag; the string's own text is not
         // written into the command.
         buffer.append("--filter ");
      }

      if (firstIndex != null)
      {
         buffer.append("--first=");
         buffer.append("\"");
         buffer.append(firstIndex);
         buffer.append("\" ");
      }

      if (count != null)
      {
         buffer.append("--count=");
         buffer.append("\"");
         buffer.append(count);
         buffer.append("\" ");
      }

      buffer.append(EOL);
      
      recording.append(buffer);
   }

   @Override
   public void findPattern(String prjName, String resName, String pattern, 
                           String firstIndex, String time) {

      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("find ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      // The find command takes the keyword as an argument, not as an option.
      if (pattern != null)
      {
         // The pattern is the one value passed through escapeForDoubleQuotes; the option values
         // above and below are quoted as they are.
         buffer.append("\"");
         buffer.append(escapeForDoubleQuotes(pattern));
         buffer.append("\" ");
      } 
      
      if (firstIndex != null)
      {
         buffer.append("--first=");
         buffer.append("\"");
         buffer.append(firstIndex);
         buffer.append("\" ");
      }

      if (time != null)
      {
         buffer.append("--time=");
         buffer.append("\"");
         buffer.append(time);
         buffer.append("\" ");
      }
      
      buffer.append(EOL);
      
      recording.append(buffer);
   }

   @Override
   public void getFilters(String prjName, String resName) {
      
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("getfilter ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      buffer.append(EOL);
      
      recording.append(buffer);
   }


   @Override
   public void getFilters(String prjName, String resName, String filterName) {
      
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("getfilter ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      if (filterName != null)
      {
         buffer.append("--name=");
         buffer.append("\"");
         buffer.append(filterName);
         buffer.append("\" ");
      }

      buffer.append(EOL);
      
      recording.append(buffer);
   }

   @Override
   public void applyFilter(String prjName, String resName, 
                           String filterString, String aroundString) {

      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      // The comment prefix comes from the recording, so the same text becomes a valid comment in
      // both shell and batch scripts.
      buffer.append(recording.getScriptCommentPrefix());
      buffer.append("Applying filter by pattern");
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("filter ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      // Options come first and the filter text is written last as a positional argument, escaped
      // like the find pattern.
      if (aroundString != null)
      {
         buffer.append("--around=");
         buffer.append("\"");
         buffer.append(aroundString);
         buffer.append("\" ");
      }
      
      if (filterString != null)
      {
         buffer.append("\"");
         buffer.append(escapeForDoubleQuotes(filterString));
         buffer.append("\" ");
      }
      
      buffer.append(EOL);
      
      recording.append(buffer);
   }

   @Override
   public void applyFilterByName(String prjName, String resName, String filterName) {
      
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(recording.getScriptCommentPrefix());
      
      // unfilter passes "" here, so a removal is recorded with the removal comment and, because ""
      // is non-null, with --name="" on the command line.
      if (filterName==null||filterName.isEmpty()) {
         buffer.append("Removing currently applied filter");
      }
      else {
         buffer.append("Applying filter by name");
      }

      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("filter ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      if (filterName != null)
      {
         buffer.append("--name=");
         buffer.append("\"");
         buffer.append(filterName);
         buffer.append("\" ");
      }
      
      buffer.append(EOL);
      
      recording.append(buffer);
   }

   
   /**
    * Whitespace is replaced first so it becomes underscores; the second pass turns every other
    * character that is not a letter, digit or underscore into a hyphen. For example, "Errors
    * only.v2" becomes Errors_only-v2. A null filterName reaches replaceAll unchecked.
    */
   private static String mungeValidFileName(String filterName) {
      
      /* could do better, but this is ok for now */
      String fileName = filterName.replaceAll("[\\s]", "_");
      fileName = fileName.replaceAll("[^\\p{Alnum}_]", "-");
      
      return fileName;
   }
   
   
   @Override
   public void saveFilter(String prjName, String resName, String filterName,
         String filterXml) {

      
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(recording.getScriptCommentPrefix());
      // The comment line ends with its own newline and the next line adds another, so a blank line
      // separates the comment from the save command.
      buffer.append("Saving filter '").append(filterName).append("'").append(EOL);
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("save ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      
      // The XML is written to filter_<munged name>.xml in the recording file's directory, and only
      // that bare file name is appended as the positional argument. For example, "Errors only"
      // gives filter_Errors_only.xml.
      if (filterXml != null)
      {
         try {
            File recordingFile = recording.getFile();
            // With no recording file, no XML file is written and the command is recorded without a
            // file argument.
            if (recordingFile!=null) {
               File parentDir = recordingFile.getParentFile();
               String filterFileName = "filter_"+mungeValidFileName(filterName)+".xml";
               File xmlFile = new File(parentDir, filterFileName);
               // This commons-io overload without a charset writes with the platform default
               // encoding and replaces any existing file of that name.
               FileUtils.writeStringToFile(xmlFile, filterXml);
               buffer.append(filterFileName);
               buffer.append(" ");
            }
         } catch (Exception e) {
            logger.error("Exception while dumping filter xml to a file", e);
         }
      }
      
      buffer.append(EOL);
      
      recording.append(buffer);
   }

   @Override
   public void deleteFilter(String prjName, String resName, String filterName) {
      
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("filter ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      // The flag has no trailing space because the newline follows at once.
      buffer.append("--remove");
      buffer.append(EOL);
      
      recording.append(buffer);

   }

   @Override
   public void deleteLogFile(String prjName, String hostName, String resName) {
      
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("delete ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      // The log option is written before the host option here, while select writes project, host,
      // type and path in that order.
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      if (hostName != null)
      {
         buffer.append("--host=");
         buffer.append("\"");
         buffer.append(hostName);
         buffer.append("\" ");
      }
      
      buffer.append(EOL);
      
      recording.append(buffer);
   }

   @Override
   public void unfilter(String prjName, String resName) {
      
      applyFilterByName(prjName, resName, "");
   }

   @Override
   public void downloadAndStageLogFiles(
         String prjName, 
         String[] logxTypes,
         String hostName, String hostType, 
         String userName, String password, 
         String path) {

      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(recording.getScriptCommentPrefix());
      buffer.append("Connect to remote host and download the specified log files.").append(EOL);
      // With no password the command carries no --password option, so two comment lines are added
      // to tell the reader how to supply credentials.
      if (password==null) {
         buffer.append(recording.getScriptCommentPrefix());
         buffer.append("NOTE: this call is using a cached password.  You might need to add").append(EOL);
         buffer.append(recording.getScriptCommentPrefix());
         buffer.append("the --user and --password options in order to call this reliably headlessly.").append(EOL);
      }
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("download ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (logxTypes != null)
      {
         // Each type becomes its own --type option; an empty array adds none, and a null element
         // is written as --type="null" because StringBuilder appends null as that text.
         for(String logxType : logxTypes) {
            buffer.append("--type=");
            buffer.append("\"");
            buffer.append(logxType);
            buffer.append("\" ");
         }
      }
      
      if (hostName != null)
      {
         buffer.append("--host=");
         buffer.append("\"");
         buffer.append(hostName);
         buffer.append("\" ");
      }
      
      if (hostType != null)
      {
         buffer.append("--htype=");
         buffer.append("\"");
         buffer.append(hostType);
         buffer.append("\" ");
      }
      
      if (userName != null)
      {
         buffer.append("--user=");
         buffer.append("\"");
         buffer.append(userName);
         buffer.append("\" ");
      }
      
      // When given, the password is written into the script text exactly as passed.
      if (password != null)
      {
         buffer.append("--password=");
         buffer.append("\"");
         buffer.append(password);
         buffer.append("\" ");
      }
      
      if (path != null)
      {
         buffer.append("--path=");
         buffer.append("\"");
         buffer.append(path);
         buffer.append("\" ");
      }
      
      buffer.append(EOL);
      
      recording.append(buffer);
   }

   @Override
   public void export(String prjName, String resName, String format, String localFilePath, boolean filteredEntriesOnly) {
      
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(recording.getScriptCommentPrefix());
      buffer.append("export uses print command to direct output to a file");
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("print ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      // Export is recorded as a print of every entry. --nofilter is added when the caller wants
      // all entries rather than only those that pass the current filter.
      buffer.append("--count=all ");
      
      if (!filteredEntriesOnly)
         buffer.append("--nofilter ");
      
      if (format != null)
      {
         buffer.append("--format=");
         buffer.append("\"");
         buffer.append(format);
         buffer.append("\" ");
      }

      if (localFilePath != null)
      {
         buffer.append("--outfile=");
         buffer.append("\"");
         buffer.append(localFilePath);
         buffer.append("\" ");
      }

      buffer.append(EOL);
      
      recording.append(buffer);
   }

   @Override
   public void adjustTime(String prjName, String resName, String timeString) {
      
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(EXE_NAME);
      buffer.append(" ");
      buffer.append("adjust ");
      
      if (prjName != null)
      {
         buffer.append("--project=");
         buffer.append("\"");
         buffer.append(prjName);
         buffer.append("\" ");
      }
      
      if (resName != null)
      {
         buffer.append("--log=");
         buffer.append("\"");
         buffer.append(resName);
         buffer.append("\" ");
      }
      
      if (timeString != null)
      {
         buffer.append("--time=");
         buffer.append("\"");
         buffer.append(timeString);
         buffer.append("\" ");
      }
      
      buffer.append(EOL);
      
      recording.append(buffer);
   }
   
   
   /**
    * These operations have no matching command here, so each is recorded only as an UNHANDLED
    * COMMAND comment that lists its non-null arguments.
    */
   @Override
   public void getProjectManifest(String project) {
      appendUnhandledCommand("getProjectManifest", project);
   }

   
   @Override
   public void getLogTypes(String host, String hostType, String hostVer) {
      appendUnhandledCommand("getLogTypes", host, hostType, hostVer);
   }

   
   @Override
   public void getManifest(String prjName, String resName) {
      appendUnhandledCommand("getManifest", prjName, resName);
   }


   @Override
   public void getRefreshProgress(String prjName, String resName) {
      appendUnhandledCommand("getRefreshProgress", prjName, resName);
   }


   @Override
   public void refreshLogs(String prjName, String resName) {
      appendUnhandledCommand("refreshLogs", prjName, resName);
   }


   @Override
   public void getColumnList(String prjName, String resName) {
      appendUnhandledCommand("getColumnList", prjName, resName);
   }


   @Override
   public void fetchLogFileOrBundle(String prjName, String hostName,
         String resName) {
      appendUnhandledCommand("fetchLogFileOrBundle", prjName, hostName, resName);
   }


   
   private String getFilePathForScript(File f)
   {
      return f.getAbsolutePath();
   }

   /**
    * Prefixes the characters that stay special inside shell double quotes with a backslash. A
    * batch file takes them as they are, so its text is left unchanged.
    */
   private String escapeForDoubleQuotes(String s)
   {
      // The comment prefix is used to tell a batch recording from a shell one; only the shell form
      // is escaped.
      if ("REM ".equals(recording.getScriptCommentPrefix()))
      {
         return s;
      }
      // Each backslash, double quote, dollar sign or backtick gets a backslash in front of it, so
      // a"b$c becomes a\"b\$c inside the surrounding quotes.
      return s.replaceAll("([\\\\\"$`])", "\\\\$1");
   }

   /**
    * Builds a one-line comment naming the call and its non-null arguments, joined by commas. For
    * example, getLogTypes("h", null, "6") records the prefix followed by UNHANDLED COMMAND:
    * getLogTypes(h,6).
    */
   private void appendUnhandledCommand(String command, String...commandArgs)
   {
      StringBuilder buffer = new StringBuilder(AVE_CMD_LENGTH);
      buffer.append(EOL);
      buffer.append(recording.getScriptCommentPrefix());
      buffer.append("UNHANDLED COMMAND: ");
      buffer.append(command);
      buffer.append("(");
      if (commandArgs != null)
      {
         // argPrefix stays empty until the first argument is written, so commas appear only
         // between arguments; skipped nulls leave no empty slots.
         String argPrefix = "";
         for (int i=0; i<commandArgs.length; i++)  
         {
            String arg = commandArgs[i];
            if (arg != null) {
               buffer.append(argPrefix);
               buffer.append(arg);
               argPrefix = ",";
            }
         }
         
      }
      buffer.append(")");
      buffer.append(EOL);
      recording.append(buffer);
   }

}
