/*
 * Rewrites text files in place by applying regular-expression replacements to each line. `execute`
 * first calls `parseParameters`, which fills the instance state: pattern/replacement pairs, and
 * the target files found by expanding a glob-style directory path and file name spec. It then
 * calls `replace`, which reads, transforms and rewrites each target. Every problem is collected in
 * the errors or warnings lists rather than thrown. Those lists decide whether the result is a
 * single status or a MultiStatus at error or warning level.
 */
package com.vmware.vide.p2action;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * Provisioning Action to do substring replacement on files.
 *
 */
public class ReplaceAction extends ProvisioningAction {
   private static final String ID = "replace";
   private static final String PLUGIN_ID = "com.vmware.vide.p2action";
   private static final String PARAM_TARGET_DIR = "targetDir";
   private static final String PARAM_TARGET_FILE = "targetFile";
   private static final String PARAM_PATTERN = "pattern";
   private static final String PARAM_REPLACEMENT = "replacement";
   /**
    * A final path segment of "..." switches on recursive file search below the directories that
    * precede it.
    */
   private static final String PARAM_SUBDIRS_POSTFIX = "...";
   private static final String ERR_MISSING_PARAMETER = "Missing parameter [%s]";
   private static final String ERR_MULTIPLE_ERRORS = "Multiple errors on replacing action";
   private static final String ERR_NOT_ABSOLUTE_PATH = "Specified path [%s] is not absolute path";
   private static final String ERR_NO_TARGET_DIR = "Cannot find target directory [%s].";
   private static final String WARN_BINARY_FILE = "Binary file [%s] is specified.";
   private static final String WARN_MULTIPLE_WARNINGS = "Multiple warnings on replacing action";
   /**
    * The first placeholder is the expected replacement key and the second is the pattern key that
    * lacks it.
    */
   private static final String ERR_MISSING_REPLACEMENT_FOR_PATTERN = 
                  "Missing the replacement [%s] for the pattern [%s].";
   private static final String ERR_MISSING_PATTERN_FOR_REPLACEMENT = 
         		   "Missing the pattern [%s] for the replacement [%s].";
   
   /**
    * Each parse, search and I/O step appends messages here and to warnings. `isError` checks only
    * this list.
    */
   private List<String> errors = new ArrayList<String>();
   private List<String> warnings = new ArrayList<String>();
   /**
    * Keyed by the pattern text, so patterns are applied in sorted string order rather than key
    * order, and equal pattern values keep a single entry.
    */
   private SortedMap<String, String> replacements = new TreeMap<String, String>();
   /** Sub Directories flag. If true, search files recursively. */
   private boolean subdirs = false;
   /**
    * Set only when `parseParameters` gets through path resolution; `execute` calls `replace` only
    * when no error was recorded.
    */
   private File[] targetFiles;

   /**
    * Errors are checked twice: parsing errors stop before any file is touched, and errors from
    * reading or writing are reported after all files have been tried.
    */
   public IStatus execute(Map parameters) {
      parseParameters(parameters);
      
      if (isError()) {
         return createErrorStatus();
      }
      
      replace();
      
      if (isError()) {
         return createErrorStatus();
      } else if (!warnings.isEmpty()) {
         return createWarningStatus();
      }
      
      return Status.OK_STATUS;
   }

   public IStatus undo(Map parameters) {
      return Status.OK_STATUS;
   }
   
   /**
    * With more than one error, the errors come first in the children, followed by any warnings.
    * With exactly one error, the warnings are left out of the result.
    */
   private IStatus createErrorStatus() {
      if (errors.size() > 1) {
         IStatus[] stats = new IStatus[errors.size() + warnings.size()];
         for (int i = 0; i < errors.size(); i++) {
            stats[i] = new Status(Status.ERROR, PLUGIN_ID, errors.get(i));
         }
         
         for (int i = 0; i < warnings.size(); i++) {
            stats[errors.size() + i] = new Status(Status.WARNING, PLUGIN_ID, warnings.get(i));
         }
         
         return new MultiStatus(PLUGIN_ID, Status.ERROR, 
               stats, ERR_MULTIPLE_ERRORS,
               new Exception());
      } else {
         return new Status(Status.ERROR, PLUGIN_ID, errors.get(0));
      }
   }

   private IStatus createWarningStatus() {
      if (warnings.size() > 1) {
         IStatus[] stats = new IStatus[warnings.size()];
         for (int i = 0; i < stats.length; i++) {
            stats[i] = new Status(Status.WARNING, PLUGIN_ID, warnings.get(i));
         }
         
         return new MultiStatus(PLUGIN_ID, Status.WARNING, 
               stats, WARN_MULTIPLE_WARNINGS,
               new Exception());
      } else {
         return new Status(Status.WARNING, PLUGIN_ID, warnings.get(0));
      }
   }

   /**
    * The two path checks run first, and their errors stop parsing before the pairs are read.
    * Pairing errors do not stop the directory and file search, so binary-file warnings can still
    * be collected.
    */
   private void parseParameters(Map<?, ?> parameters) {
      String targetDir = (String) parameters.get(PARAM_TARGET_DIR);
      String targetFile = (String) parameters.get(PARAM_TARGET_FILE);
      
      if (targetDir == null || targetDir.isEmpty()) {
         errors.add(String.format(ERR_MISSING_PARAMETER, PARAM_TARGET_DIR));
      }
      
      if (targetFile == null || targetFile.isEmpty()) {
         errors.add(String.format(ERR_MISSING_PARAMETER, PARAM_TARGET_FILE));
      }
      
      if (isError()) {
         return;
      }
      
      getReplacementsFromParameters(parameters);
      
      IPath pathDir = new Path(targetDir);
      if (!pathDir.isAbsolute()) {
         errors.add(String.format(ERR_NOT_ABSOLUTE_PATH, targetDir));
         return;
      } else if (PARAM_SUBDIRS_POSTFIX.equals(pathDir.lastSegment())) {
         targetDir = targetDir.substring(0, targetDir.length() - PARAM_SUBDIRS_POSTFIX.length());
         pathDir = pathDir.removeLastSegments(1);
         subdirs = true;
      }
      

      // An empty result means no directory matched every segment of the path.
      File[] rootTargetDirs = getRootTargetDirs(pathDir);
      if (rootTargetDirs.length == 0) {
         errors.add(String.format(ERR_NO_TARGET_DIR, targetDir));
         return;
      }
      
      targetFiles = searchTargetFiles(rootTargetDirs, targetFile);
   }

   private boolean isError() {
      return !errors.isEmpty();
   }

   /**
    *  Search files matching targetFile spec under specified directories.
    * @param rootTargetDirs
    * @param targetFile
    * @return An array of found files path
    */
   private File[] searchTargetFiles(File[] rootTargetDirs, String targetFile) {
      // The file spec is matched against each file's name only, not its path.
      final Pattern filePattern = Pattern.compile(convertFilespecToRegexp(targetFile));
      ArrayList<File> files = _findFiles(rootTargetDirs, filePattern);
      
      return files.toArray(new File[files.size()]);
   }

   private ArrayList<File> _findFiles(File[] dirs, final Pattern filePattern) {
      final ArrayList<File> files = new ArrayList<File>();
      // `listFiles` is called only for this filter's side effect. Accepted files are added
      // straight into `files`, and binary matches become warnings instead.
      FileFilter fileMatchFilter = new FileFilter() {
         public boolean accept(File pathname) {
            if (pathname.isFile()) {
               Matcher m = filePattern.matcher(pathname.getName());
               if (!m.matches()) {
                  return false;
               } else if (isBinaryFile(pathname)) {
                  warnings.add(String.format(WARN_BINARY_FILE, pathname.getAbsolutePath()));
                  return false;
               } else {
                  files.add(pathname);
                  return true;
               }
            } else {
               return false;
            }
         }
      };
      
      FileFilter dirFilter = new FileFilter() {
         public boolean accept(File pathname) {
            if (pathname.isDirectory()) {
               return true;
            } else {
               return false;
            }
         }
      };
      
      for (File d : dirs) {
         d.listFiles(fileMatchFilter);
         
         // Each recursive call builds its own list over the subdirectories, which is merged in
         // here. Files are therefore listed parent-first.
         if (isSubDirs()) {
            File[] sdirs = d.listFiles(dirFilter);
            if (sdirs != null) {
               files.addAll(_findFiles(sdirs, filePattern));
            }
         }
      }
      
      return files;
   }

   /**
    * @return the subdirs
    */
   private boolean isSubDirs() {
      return subdirs;
   }

   /**
    * Get directories matching specified path.
    * 
    * @param p
    * @return An array of File objects for directories
    */
   private File[] getRootTargetDirs(IPath p) {
      List<File> currentFiles = new ArrayList<File>();
      currentFiles.add(new File(Path.ROOT.setDevice(p.getDevice()).toOSString()));
      
      for (int i = 0; i < p.segmentCount(); i++) {
         List<File> nextFiles = new ArrayList<File>();
         final Pattern segPattern = Pattern.compile(convertFilespecToRegexp(p.segment(i)));

         FileFilter segmentMatchFilter = new FileFilter() {
            public boolean accept(File pathname) {
               if (pathname.isDirectory()) {
                  Matcher m = segPattern.matcher(pathname.getName());
                  if (m.matches()) {
                     return true;
                  }
               }
               return false;
            }
         };
         
         for (File f : currentFiles) {
            File[] nextLevel = f.listFiles(segmentMatchFilter);
            if (nextLevel == null) {
               continue;
            }
            for (File nextFile : nextLevel) {
               nextFiles.add(nextFile);
            }
         }
         
         currentFiles = nextFiles;
      }
      
      return currentFiles.toArray(new File[currentFiles.size()]);
   }
   
   /**
    * Marks a half-open span [start, end) of special characters in the intermediate buffer; the
    * one-argument form covers a single character.
    */
   private class Range {
      int start;
      int end;
      
      Range(int start, int end) {
         this.start = start;
         this.end = end;
      }
      
      Range(int start) {
         this(start, start + 1);
      }
   }
   
   /**
    * @param filespec
    * @return Returns regular expression equivalent to filespec.
    */
   private String convertFilespecToRegexp(String filespec) {
      StringBuffer sb = new StringBuffer();
      List<Range> indexes = new ArrayList<Range>();
      int index = 0;
      
      while (index < filespec.length()) {
         char c = filespec.charAt(index);
         
         switch (c) {
         case '*':
            indexes.add(new Range(sb.length()));
            break;
         case '?':
            indexes.add(new Range(sb.length()));
            break;
         case '[':
            // Search for the corresponding ']'
            if (index + 2 < filespec.length()) {
               int end = searchForChar(filespec, ']', index + 1);
               if (end > index + 1) {
                  int start = sb.length();
                  sb.append(filespec.substring(index, end + 1));
                  indexes.add(new Range(start, sb.length()));
                  index = end + 1;
                  continue;
               }
            }
            break;
         case '(':
            // Search for the corresponding ')'
            if (index + 3 < filespec.length()) {
               int end = searchForChar(filespec, ')', index + 1);
               if (end > index + 2) {
                  int start = sb.length();
                  sb.append(filespec.substring(index, end + 1));
                  indexes.add(new Range(start, sb.length()));
                  index = end + 1;
                  continue;
               }
            }
            break;
         case '\\':
            // Copy next character as it is
            if (index + 1 < filespec.length()) {
               index++;
               c = filespec.charAt(index);
            }
            break;
         default:
            break;
         }
         
         sb.append(c);
         index++;
      }
      
      // Join pieces together
      StringBuffer regexp = new StringBuffer();
      index = 0;
      
      for (Range r : indexes) {
         regexp.append(Pattern.quote(sb.substring(index, r.start)));
         
         // Only the first character of a range decides how it is emitted. Bracket and parenthesis
         // groups pass through unquoted as regex syntax.
         switch (sb.charAt(r.start)) {
         case '*':
            regexp.append(".*");
            break;
         case '?':
            regexp.append('.');
            break;
         case '[':
            regexp.append(sb.subSequence(r.start, r.end));
            break;
         case '(':
            regexp.append(sb.subSequence(r.start, r.end));
            break;
         }
         
         index = r.end;
      }
      
      // Quotes whatever literal text follows the last special range, or the whole spec if there
      // were none.
      regexp.append(Pattern.quote(sb.substring(index)));
      
      return regexp.toString();
   }

   /**
    * @param str
    * @param c
    * @param index
    * @return The first position where the character is found after index
    */
   private int searchForChar(String str, char c, int index) {
      // Returns the index of the first unescaped match at or after `index`, or -1. A backslash
      // skips the character after it, so "\]" does not close a bracket group.
      while (index < str.length()) {
         if (str.charAt(index) == c) {
            return index;
         } else {
            if (str.charAt(index) == '\\') {
               index++;
            }
            
            index++;
         }
      }
      
      return -1;
   }
   
   /**
    * @param file
    * @return True if the file appears to be binary: it holds a NUL, or bytes that do not decode
    *         in the default charset
    */
   private boolean isBinaryFile(File file) {
      FileReader fr = null;
      char[] cbuf = new char[4096];
      
      try {
         fr = new FileReader(file);
         
         // Scans the whole file in 4096-char chunks until a suspicious character is found or the
         // file ends.
         for (int len = 0; (len = fr.read(cbuf)) > 0;) {
            for (int i = 0; i < len; i++) {
               // Decoding in the default charset turns malformed bytes into U+FFFD, which counts
               // as binary just as NUL or an undefined code point does.
               if (!Character.isDefined(cbuf[i]) || cbuf[i] == '\0' || cbuf[i] == '\uFFFD') {
                  return true;
               }
            }
         }
      } catch (Exception e) {
         // An open or read failure records a warning and falls through to false, so the file is
         // treated as text.
         warnings.add(e.getMessage());
      } finally {
         try {
            if (fr != null) {
               fr.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
            warnings.add(e.getMessage());
         }
      }
      
      return false;
   }

   private boolean isPatternParam(String p) {
      return p.startsWith(PARAM_PATTERN);
   }
   
   private String getPatternPostfix(String p) {
      return p.substring(PARAM_PATTERN.length());
   }

   private boolean isReplacementParam(String p) {
      return p.startsWith(PARAM_REPLACEMENT);
   }

   private String getReplacementPostfix(String p) {
      return p.substring(PARAM_REPLACEMENT.length());
   }

   /**
    * Keys pair by suffix, so "pattern1" needs "replacement1", and a bare "pattern" needs
    * "replacement". A missing partner on either side records an error, and at least one complete
    * pair is required.
    */
   private void getReplacementsFromParameters(Map<?, ?> parameters) {
      Set<?> keys = parameters.keySet();
      for (Iterator<?> it = keys.iterator(); it.hasNext();) {
         Object o = it.next();
         if (o instanceof String) {
            String k = (String) o;
            if (isPatternParam(k)) {
               String replacementParam = PARAM_REPLACEMENT + getPatternPostfix(k);
               if (keys.contains(replacementParam)) {
                  // The pattern value is used as a regex and the replacement as a `replaceAll`
                  // replacement string, so '$' and '\' in it have special meaning.
                  replacements.put((String)parameters.get(k), (String)parameters.get(replacementParam));
               } else {
                  errors.add(String.format(ERR_MISSING_REPLACEMENT_FOR_PATTERN, replacementParam, k));
               }
            }
         }
      }
      
      if (replacements.isEmpty()) {
         errors.add(String.format(ERR_MISSING_PARAMETER, PARAM_PATTERN));
      }
      
      for (Iterator<?> it = parameters.keySet().iterator(); it.hasNext();) {
         Object o = it.next();
         if (o instanceof String) {
            String k = (String) o;
            if (isReplacementParam(k)) {
               String patternParam = PARAM_PATTERN + getReplacementPostfix(k);
               if (!keys.contains(patternParam)) {
                  errors.add(String.format(ERR_MISSING_PATTERN_FOR_REPLACEMENT, patternParam, k));
               }
            }
         }
      }
   }
   
   private void replace() {
      for (File f : targetFiles) {
         // The error count is snapshotted per file, so a file whose read fails is not rewritten
         // with partial content, while later files are still processed.
         int errorCount = errors.size();
         List<String> lines = getReplacedLines(f);
         if (errors.size() == errorCount) {
            writeFile(f, lines);
         }
      }
   }

   /**
    * @param f
    * @return The contents of the specified file itemized into lines and replacement apply to.
    */
   private List<String> getReplacedLines(File f) {
      // Lines are read without terminators, and every replacement is applied to each line in turn,
      // so a pattern can't match across a line break.
      ArrayList<String> lines = new ArrayList<String>(1000);
      BufferedReader reader = null;
      
      try {
         reader = new BufferedReader(new FileReader(f));
         String line = null;
         
         while ((line = reader.readLine()) != null) {
            // Apply all replacements
            for (Iterator<Map.Entry<String, String>> it = replacements.entrySet().iterator(); it.hasNext();) {
               Map.Entry<String, String> e = it.next();
               // Each replacement sees the output of the ones before it.
               line = line.replaceAll(e.getKey(), e.getValue());
            }
            
            lines.add(line);
         }
      } catch (FileNotFoundException e) {
         errors.add(e.getMessage());
      } catch (IOException e) {
         errors.add(e.getMessage());
      } finally {
         try {
            if (reader != null) {
               reader.close();
            }
         } catch (IOException e) {
            errors.add(e.getMessage());
         }
      }
      
      return lines;
   }
   
   /**
    * Write replaced lines to file.
    * 
    * @param f target file object
    * @param lines lines to write
    */
   private void writeFile(File f, List<String> lines) {
      BufferedWriter writer = null;
      
      try {
         // `FileWriter` truncates the file on open. The content is then rewritten with the
         // platform line separator after every line, including the last.
         writer = new BufferedWriter(new FileWriter(f));
         
         for (String line : lines) {
            writer.write(line);
            writer.newLine();
         }
      } catch (IOException e) {
         errors.add(e.getMessage());
      } finally {
         try {
            if (writer != null) {
               writer.close();
            }
         } catch (IOException e) {
            errors.add(e.getMessage());
         }
      }
   }
}
