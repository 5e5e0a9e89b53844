/*
 * Shared helpers for the project plugin: builders for VIDEProjectException with a fixed category,
 * a dialog opener that runs on the workbench display thread, file reading and copying, and text
 * utilities. The template engine is replaceContent, which expands "{{key}}" and
 * "{{(operator)key}}" placeholders from a property map, using findKey to locate each form and
 * VariableOperator instances to transform the value. getRegExpValue pulls one value out of text
 * with a regular expression built around a "{{VALUE}}" placeholder. parseNameValue splits
 * comma-separated name=value lists that may use quotes and backslash escapes. The file and pattern
 * helpers take an errordialog flag; when it is true a failure is shown through openDialog,
 * otherwise it is only reflected in the return value.
 */
package com.vmware.vide.project.utils;

import com.vmware.vide.project.ProjectPlugin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class Utils {

   /**
    * Message prefixes for the exceptions built here; in this file ERROR_FILECONTENT,
    * ERROR_ACCESS_FILE and ERROR_PATTERNPARSE get a file name or pattern appended, which the
    * trailing space separates.
    */
   public static final String ERROR_FILECONTENT = "Failed to get the content of ";
   public static final String ERROR_PATTERNPARSE = "Failed to parse a pattern ";
   public static final String ERROR_INSUFFICIENT_PROJECT_INFO = "Insufficient project information ";
   public static final String ERROR_CREATE_PROJECT = "Failed to create the project ";
   public static final String ERROR_CREATE_DIRECTORY = "Unable to create the directory ";
   public static final String ERROR_CREATE_PROJECTFILE = "Unable to create the project file ";
   public static final String ERROR_CREATE_VIBFILE = "Unable to create VIB related XML files ";
   public static final String ERROR_CREATE_FILE = "Unable to create the file ";
   public static final String ERROR_ACCESS_FILE = "Unable to access the file ";
   public static final String ERROR_SEARCH_PROJECT = "Failed to search projects ";
   public static final String ERROR_SET_ERRORPARSER = "Failed to add the VMware Workbench errorparser";
   public static final String ERROR_SET_BUILDTARGET = "Failed to update the build target";
   public static final String ERROR_EXEC_COMMAND = "Failed to execute command ";
   public static final String ERROR_RESOURCE_ACCESS = "Unable to access resources ";
   public static final String ERROR_INSUFFICIENT_INFO = "Insufficient information ";
   public static final String ERROR_DISABLE_AUTO_BUILD = "Failed to disable auto build feature";
   public static final String ERROR_UPDATE_FILES = "Failed to update project files";

   /**
    * Placeholder delimiters: replaceContent substitutes "{{key}}" and "{{(op)key}}", and
    * getRegExpValue looks for REGEXP_VALUE, that is "{{VALUE}}", inside its regexp.
    */
   public static final String PATTERN_START = "{{";
   public static final String PATTERN_END = "}}";
   public static final String REGEXP_VALUE = PATTERN_START + "VALUE" + PATTERN_END;
   /**
    * Default capture for getRegExpValue: a possibly empty run of word characters, whitespace,
    * single or double quotes and hyphens. Dots are not included, so on "v=1.0" the value found is
    * "1".
    */
   public static final String PATTERN_VALUE = "[\\w\\s'\"-]*";

   /**
    * Parentheses around an operator name inside a placeholder, as in "{{(toUpper)name}}".
    */
   private static final String  OP_S = "(";
   private static final String  OP_E = ")";
   /**
    * nop is the identity operator used for plain "{{key}}". variableOperators is built once when
    * the class loads, and its order is the order in which findKey reports operator forms.
    */
   private static final VariableOperator nop = VariableOperator.getNop();
   private static final List<VariableOperator> variableOperators = VariableOperator.getVariableOperators();

   /**
    * Every create* helper below delegates here with its own category. The new exception starts
    * with MessageDialog.ERROR as its dialog type, so openDialog shows it as an error unless
    * setMessgeDialogType changes that.
    */
   public static VIDEProjectException createException( final String category,
                                           final String message,
                                           final Exception e)
   {
       return new VIDEProjectException(category, message, e);
   }

   public static VIDEProjectException createProjectCreationException( final String message,
                                                         final Exception e)
   {
       return createException(VIDEProjectException.CATEGORY_PROJECT_CREATION, message, e);
   }

   public static VIDEProjectException createImportWizardException( final String message,
                                                      final Exception e)
   {
       return createException(VIDEProjectException.CATEGORY_IMPORT_WIZARD, message, e);
   }

   public static VIDEProjectException createNewWizardException( final String message,
                                                  final Exception e)
   {
       return createException(VIDEProjectException.CATEGORY_NEW_WIZARD, message, e);
   }

   public static VIDEProjectException createFileAccessException( final String message,
                                                    final Exception e)
   {
       return createException(VIDEProjectException.CATEGORY_FILE_ACCESS, message, e);
   }

   public static VIDEProjectException createPatternParserException( final String message,
                                                      final Exception e)
   {
       return createException(VIDEProjectException.CATEGORY_PATTERN_PARSER, message, e);
   }

   public static VIDEProjectException createProjectNatureException( final String message,
                                                      final Exception e)
   {
       return createException(VIDEProjectException.CATEGORY_PROJECT_NATURE, message, e);
   }

   public static VIDEProjectException createCommandExecutionException( final String message,
                                                         final Exception e)
   {
       return createException(VIDEProjectException.CATEGORY_EXECUTION, message, e);
   }
   
   public static VIDEProjectException createProjectUpdateException( final String message, final Exception e)
   {
      return createException(VIDEProjectException.CATEGORY_PROJECT_UPDATE, message, e);
   }

   /**
    * Passes getActualException, the innermost cause that is not a VIDEProjectException, so a chain
    * of wrappers still shows the underlying stack trace.
    */
   public static void openDialog( final VIDEProjectException e)
   {
       openDialog(e.getCategory(), e.getMessage(), e.getMessageDialogType(), e.getActualException());
   }

   /**
    * No exception is passed, so only the given text is set as the message.
    */
   public static void openInfoDialog(final String info)
   {
      openDialog("Information", info, MessageDialog.INFORMATION, null);
   }

   /**
    * syncExec runs the runnable on the workbench display thread and makes the caller wait until it
    * returns, so this can be called from non-UI threads. The active shell is looked up inside the
    * runnable because SWT only allows that query on the display thread.
    */
   public static void openDialog( final String category,
                      final String message,
                      final int messagetype,
                      final Exception exp)
   {
       PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
             public void run() {
                 final Shell activeShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
                 UtilDialog dialog = new UtilDialog(activeShell, category, null,
                                              message, messagetype,
                                              new String[] { IDialogConstants.OK_LABEL }, 0);
                 // When an exception is present, its stack trace is handed to setMessage after
                 // construction.
                 if ( exp != null) {
                     dialog.setMessage(getStackTrace(exp));
                 }
                 dialog.open();
             }
         });
   }

   /**
    * printStackTrace writes the full trace, including any cause chain, into the StringWriter,
    * which is then returned as one string.
    */
   public static String getStackTrace(final Throwable throwable) {
       final StringWriter traceWriter = new StringWriter();
       final PrintWriter printWriter = new PrintWriter(traceWriter);
       throwable.printStackTrace(printWriter);
       return traceWriter.toString();
   }

   /**
    * Each line is appended followed by the platform line separator, so line endings are normalised
    * and a separator follows the last line even if the file had none; "a\r\nb" reads back as "a" +
    * sep + "b" + sep. A null or missing file gives "", and on a read error the text read so far is
    * returned.
    */
   public static String getFileContent( final File file,
                            final boolean errordialog) {

       StringBuffer stringbuffer = new StringBuffer();
       String linesep = System.getProperty("line.separator");
       if ( ( file == null) || ( ! file.exists())) {
           return stringbuffer.toString();
       }

       BufferedReader br = null;
       String line;

       try{
           // The InputStreamReader is given no charset, so bytes are decoded with the platform
           // default encoding.
           FileInputStream fstream = new FileInputStream(file.getAbsoluteFile());
           br = new BufferedReader(new InputStreamReader(new DataInputStream(fstream)));


           while ((line = br.readLine()) != null)   {
               stringbuffer.append(line).append(linesep);
           }

       }catch (Exception e){
           if ( errordialog) {
               openDialog(createFileAccessException(ERROR_FILECONTENT + file.getName(), e));
           }
       } finally {
           if (br != null) {
               try {
                  br.close();
               } catch (IOException e) {
                  // A failed close does not change the returned text; it is only written to the
                  // plugin log.
                  ILog logger = ProjectPlugin.getDefault().getLog();
                  logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null,
                           e));
               }
           }
       }
       return stringbuffer.toString();
   }

   /**
    * Returns true only when the whole source was copied. A null, missing or non-regular source, a
    * null destination, or an existing destination while overwrite is false returns false at once,
    * and these early returns show no dialog even when errordialog is set.
    */
   public static boolean copyFile( final File sourcefile,
                       final File destfile,
                       final boolean overwrite,
                       final boolean errordialog) {

       if ( ( sourcefile == null) || ( ! sourcefile.exists()) || ( ! sourcefile.isFile())) {
           return false;
       }

       if ( ( destfile == null) || (( ! overwrite) && (destfile.exists()))) {
           return false;
       }

    InputStream in = null;
    OutputStream out = null;

    try {
        in = new FileInputStream(sourcefile);
        out = new FileOutputStream(destfile);

        // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
        byte[] buf = new byte[1024];
        int len;
        while ( ( len = in.read( buf)) > 0) {
            out.write( buf, 0, len);
        }
        // Closing inside the try means a failure while closing is also caught and turns into a
        // false result.
        in.close();
        out.close();

    } catch ( Exception e) {
        if ( errordialog) {
            openDialog( createFileAccessException( Utils.ERROR_ACCESS_FILE + sourcefile.getName(), e));
        }
        return false;
    } finally {
        // The finally block closes streams left open when an exception skipped the closes above;
        // errors from these closes are ignored.
        if ( in != null) {
            try {
                in.close();
            } catch ( IOException e) {
            }
        }
        if ( out != null) {
            try {
                out.close();
            } catch ( IOException e) {
            }
        }
    }
    return true;
   }


   /**
    * Builds a regex by replacing each occurrence of the value placeholder (default "{{VALUE}}") in
    * regexp with "(" + value regexp + ")", then returns the first captured value found in content.
    * Example: regexp "name={{VALUE}};" on "x name=abc; y" compiles "name=([\w\s'\"-]*);" and
    * returns "abc". Returns "" when regexp lacks the placeholder, and null when nothing matches or
    * the regex cannot be compiled.
    */
   public static String getRegExpValue( final String content,
                            final String regexp,
                            final String value_pattern,
                            final String value_regexp,
                            final boolean errordialog) {

    String pattern = regexp;
    String valuepattern = value_pattern;
    String valueregexp = value_regexp;
    Matcher match; 

    if ( ( valuepattern == null) || ( valuepattern.isEmpty())) {
        valuepattern = REGEXP_VALUE;
    }
    if ( ( valueregexp == null) || ( valueregexp.isEmpty())) {
        valueregexp = PATTERN_VALUE;
    }
    // pattern must contains a string "{{VALUE}}"
    int index = pattern.indexOf( valuepattern);
    if ( index == -1) {
        return "";
    }

    String result = null;

    try{
        StringBuilder sb = new StringBuilder();
        sb.append('(').append(valueregexp).append(')');
        pattern = pattern.replace(valuepattern, sb.toString());
        Pattern repattern = Pattern.compile(pattern);

        match = repattern.matcher(content);
        // It is assumed that there will only be one match
        if ( match.find()) {
           // if there is only one capture group, the match.group(1) will be our result
           if ( match.groupCount() == 1) {
               return match.group(1);
           } else {
               // When regexp has groups of its own, the inserted group need not be group 1. Groups
               // from 2 upward are tested in order, and the first whose text fully matches the
               // value regexp is returned; group 1 is not tested in this branch.
               Pattern p = Pattern.compile(valueregexp);
               for ( int i = 2; i <= match.groupCount(); i++) {
                   String s = match.group(i);
                   Matcher m = p.matcher(s);
                   if ( m.matches()) {
                       return s;
                   }
               }
           }
        } else {
           // no match found
           return null;
        }
   
    }catch (Exception e){
        // A PatternSyntaxException from compile lands here; the dialog shows regexp as given,
        // before substitution.
        if ( errordialog) {
            openDialog(createPatternParserException(Utils.ERROR_PATTERNPARSE + regexp, e));
        }
        return null;
    }

    // Reached only when regexp has extra groups and none of groups 2 onward fully matches the
    // value regexp, so the result is null.
    return result;
   }


   /**
    * Expands placeholders in content from properties. Example: with properties {name=com.a.b},
    * "dir={{(toJavaPackageFolder)name}}" becomes "dir=com/a/b" and "{{name}}" becomes "com.a.b".
    * Property values that themselves contain "{{" are expanded first, and the new empty set
    * records the values being expanded so that cycles can be detected.
    */
   public static String replaceContent( final String content,
                           final Map<String, String> properties) {
      return _replace(content, properties, new HashSet<String>());
   }

   private static String _replace(final String content,
                                  final Map<String, String> properties,
                                  final Set<String> haveSeen) {
      // check if there any property to be replaced
      if (content.indexOf(PATTERN_START) == -1) {
         // Content without any "{{" is returned unchanged, which also ends the recursion for plain
         // property values.
         return content;
      }
      StringBuilder buffer = new StringBuilder(content);

      String key, propvalue;
      int pos, len;

      Iterator<String> it = properties.keySet().iterator();
      while (it.hasNext()) {
         key = it.next();
         List<OperationData> operationData;
         // findKey scans the original content, not the buffer, so placeholders introduced by
         // earlier substitutions in this pass are not picked up here.
         if ((operationData = findKey(content, key)).isEmpty()) {
            continue;
         }
         propvalue = properties.get(key);
         // A value with placeholders of its own is expanded recursively before use; haveSeen holds
         // the values on the current recursion path.
         if (propvalue.contains(PATTERN_START)) {
            if (haveSeen.contains(propvalue)) {
               System.err
                     .println("Found circular definition: [" + key + " : "
                           + propvalue + "] in " + haveSeen.toString());
               // On a cycle, such as a={{b}} and b={{a}}, the message goes to standard error and
               // this call returns its buffer as substituted so far, skipping its remaining keys.
               // The caller then uses that partly expanded text as the value.
               return buffer.toString();
            }
            haveSeen.add(propvalue);
            String replacedValue = _replace(propvalue, properties, haveSeen);
            // Removing the value after the call lets it be expanded again in a sibling branch;
            // only a repeat on one path counts as a cycle.
            haveSeen.remove(propvalue);
            propvalue = replacedValue;
         }
         for (OperationData op : operationData) {
            // Each operator gets {value, key}; only ToEnvironment reads the key, using it as the
            // variable name when the value is empty.
            String converted = op.getOp().convert(new String[] { propvalue, key });
            len = converted.length();

            // pos advances past the inserted text, so a converted value that contains the same
            // placeholder is not replaced again and the loop ends.
            for (pos = 0; (pos = buffer.indexOf(op.getPattern(), pos)) >= 0; pos += len) {
               buffer.replace(pos, pos + op.getPattern().length(), converted);
            }
         }
      }
      return buffer.toString();
   }

   /**
    * Returns one OperationData for each form of key present in content: first the plain "{{key}}"
    * with nop, then each "{{(op)key}}" in operator order. Example: for key "id", the content
    * "{{id}} {{(toUpper)id}}" yields two entries. An empty list means the key does not occur.
    */
   private static List<OperationData> findKey(final String content, final String key) {
      String pattern;
      List<OperationData> patterns = new ArrayList<OperationData>();
      pattern = key + PATTERN_END;
      // check if there any property to be replaced
      int idx = content.indexOf(pattern);
      // Every form ends with key + "}}", so the absence of that text rules them all out at once.
      if (idx == -1) {
         return patterns;
      }

      if (content.indexOf(PATTERN_START + key + PATTERN_END) != -1) {
         OperationData p = new OperationData(nop, PATTERN_START + key + PATTERN_END);
         patterns.add(p);
      }
      for (VariableOperator op : variableOperators) {
         pattern = PATTERN_START + OP_S + op.getName() + OP_E + key + PATTERN_END;
         if (content.indexOf(pattern) != -1) {
            patterns.add(new OperationData(op, pattern));
         }
      }
      return patterns;
   }

   /**
    * Escapes the five XML special characters; the apostrophe becomes the numeric reference &#39;.
    * Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. An empty src gives "".
    */
   public static String replaceEscapeCharsForXML(final String src) {
      StringBuilder result = new StringBuilder();
      StringCharacterIterator it = new StringCharacterIterator(src);
      char c = it.current();

      // StringCharacterIterator returns DONE once past the end, and immediately for an empty
      // string.
      while (c != StringCharacterIterator.DONE) {
         if (c == '<') {
            result.append("&lt;");
         } else if (c == '>') {
            result.append("&gt;");
         } else if (c == '\"') {
            result.append("&quot;");
         } else if (c == '\'') {
            result.append("&#39;");
         } else if (c == '&') {
            result.append("&amp;");
         } else
            result.append(c);
         c = it.next();
      }
      return result.toString();
   }

   /**
    * Inserts before and/or after around each occurrence of pattern and adds the number of
    * occurrences to occurred[0]; the caller supplies occurred as a one-element array. Example:
    * "a.b." with pattern ".", before "[" and after "]" gives "a[.]b[.]" and adds 2.
    */
   public static String appendString(final String content, final String pattern,
         final String before, final String after, final int[] occurred) {

      StringBuffer sb = new StringBuffer();
      int index = 0, start;

      while (index < content.length()) {
         if ((start = content.indexOf(pattern, index)) == -1) {
            sb.append(content.substring(index));
            break;
         }
         ++occurred[0];
         if (before != null && !before.isEmpty()) {
            sb.append(content.substring(index, start));
            sb.append(before);
            sb.append(content.substring(start, start + pattern.length()));
            index = start + pattern.length();
         }
         // If before has already moved index past the match, this substring is empty and only
         // after is appended; otherwise it copies the text up to the end of the match.
         if (after != null && !after.isEmpty()) {
            sb.append(content.substring(index, start + pattern.length()));
            sb.append(after);
            index = start + pattern.length();
         }
      }
      return sb.toString();
   }

   /**
    * Parses comma-separated entries of the form name, name=value or name="quoted value". Example:
    * "a=1, b=\"x y\", c" gives a→1, b→x y, c→"". Problems are appended to errs, and a name
    * followed by anything other than "=" or "," stops parsing and returns the entries collected so
    * far.
    */
   public static ArrayList<NameValueData> parseNameValue(String data,
         ArrayList<String> errs) {
      ArrayList<NameValueData> namevals = new ArrayList<NameValueData>();

      int index = 0, err_at = 0;
      int name_start = 0, name_end = 0;
      while (index < data.length()) {
         index = skipBlank(data, index);
         name_start = index;
         name_end = index = getName(data, index);
         String name = data.substring(name_start, name_end);
         index = skipBlank(data, index);
         // A bare name at the end of data, or one followed by a comma, is stored with an empty
         // value.
         if (index >= data.length()) {
            if (!name.isEmpty()) {
               namevals.add(new NameValueData(name, ""));
            }
            break;
         }
         if (data.charAt(index) == ',') {
            if (!name.isEmpty()) {
               namevals.add(new NameValueData(name, ""));
            }
            ++index;
            continue;
         }
         if (data.charAt(index) != '=') {
            errs.add("Missing separater at " + index + ".");
            break;
         }
         // err_at keeps the position of "=" for the missing-name message, because index moves on
         // while the value is read.
         err_at = index;
         ++index;
         String[] val = new String[1];
         // getValue consumes up to and including the next unquoted comma, so the loop resumes at
         // the next entry.
         index = getValue(data, index, val, errs);
         if (!name.isEmpty()) {
            namevals.add(new NameValueData(name, val[0]));
         } else {
            errs.add("Missing name at " + err_at + ".");
         }

      }
      return namevals;
   }

   /**
    * Returns the index after the value and stores its text in val[0]. A backslash copies the next
    * character literally, and double quotes toggle quoting and are dropped. Whitespace outside
    * quotes is dropped, so a=1 2 gives "12" while a="1 2" keeps the space. A quote left open at
    * the end of data adds an error, but val[0] still gets the text read.
    */
   private static int getValue(String data, int offset, String[] val,
         ArrayList<String> errs) {
      int index;
      boolean quoted = false;
      StringBuffer sb = new StringBuffer();
      char c;
      index = skipBlank(data, offset);
      while (index < data.length()) {
         c = data.charAt(index);
         if (c == '\\') {
            ++index;
            if (index < data.length()) {
               c = data.charAt(index);
               sb.append(c);
               ++index;
            }
            continue;
         }
         if (c == '"') {
            if (quoted) {
               quoted = false;
            } else {
               quoted = true;
            }
            ++index;
            continue;
         }
         if (c == ',' && !quoted) {
            ++index;
            break;
         }
         if (Character.isWhitespace(c) && !quoted) {
            ++index;
            continue;
         }
         sb.append(c);
         ++index;
         
      }
      val[0] = sb.toString();
      if (quoted) {
         errs.add("Missing closing double quote at " + index + ".");
      }
      return index;
   }

   /**
    * Returns the first non-whitespace index at or after offset, or data.length() if there is none.
    */
   private static int skipBlank(String data, int offset) {
      int index;
      for (index = offset; index < data.length(); ++index) {
         if (!Character.isWhitespace(data.charAt(index))) {
            break;
         }
      }
      return index;
   }

   /**
    * A name ends at the first comma, "=" or whitespace; the returned index equals offset when the
    * name is empty.
    */
   private static int getName(String data, int offset) {
      int index;
      for (index = offset; index < data.length(); ++index) {
         if (data.charAt(index) == ',' || data.charAt(index) == '='
               || Character.isWhitespace(data.charAt(index))) {
            break;
         }
      }
      return index;
   }

   /**
    * Treats a file as binary when it is not valid UTF-8. The decoder is set to REPORT, so the
    * first malformed or unmappable byte sequence makes readLine throw CharacterCodingException. An
    * empty or pure ASCII file gives false.
    */
   public static boolean isBinaryFile(File file) throws IOException {
	   if (file.getAbsolutePath().contains("devKit")){
		   ILog logger = ProjectPlugin.getDefault().getLog();
		   logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", null,
				   null));
	   }
	   CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
	   decoder.onMalformedInput(CodingErrorAction.REPORT);
	   decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
	   try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), decoder))){
		   while (br.readLine() != null) {
		   }
	   } catch (CharacterCodingException e) {
		   return true;
	   } catch (IOException e) {
		   // CharacterCodingException is a subclass of IOException and is caught first; other I/O
		   // errors reach the caller.
		   throw e;
	   }
	   return false;
   }

}
