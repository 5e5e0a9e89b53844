/*
 * Holds one auto-deploy operation plus an enable flag, and converts it to and from a flat string.
 * toInitializeString writes a sequence of fields. Each field is a one-character type tag, a
 * five-digit zero-padded length, and that many characters of value. initializeFromString walks the
 * same sequence, dispatching on each tag and moving a shared cursor past each value. Resources are
 * stored as a type letter followed by the workspace full path, and are resolved back through the
 * workspace root when read.
 */
package com.vmware.vide.deploy.debug;

import com.vmware.vide.deploy.AutoDeployOperationData;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class DebuggerAutoDeployOperation extends AutoDeployOperationData {

   /**
    * Field tags written before each length-prefixed value; they must stay distinct from one
    * another because the parser dispatches on them alone.
    */
   private static final char T_NAME = '0';

   private static final char T_TARGET = '1';

   private static final char T_TTYPE = '2';

   private static final char T_RESOURCE = '3';

   private static final char T_DIR_OPTION = '4';

   private static final char T_PRECOMMAND = '5';

   private static final char T_POSTCOMMAND = '6';

   private static final char T_ENABLE = '7';

   /**
    * Type letters put in front of a resource path so extractResource knows whether to rebuild a
    * project, folder or file handle.
    */
   private static final char RT_PROJECT = 'P';

   private static final char RT_FOLDER = 'F';

   private static final char RT_FILE = 'L';

   private static final int LEN_FIELD_LENGTH = 5;

   /**
    * Largest length that fits in the five-digit length field; formFromString truncates longer
    * values to it.
    */
   private static final int MAX_STRING_LENGTH = 99999; // > 0 <(= 10^LEN_FIELD_LENGTH)

   private static final String emptyString = new String();

   boolean enable;

   public DebuggerAutoDeployOperation(String name, ArrayList<IResource> resources,
      String targetDestination, String targetType, boolean createEntireDirs,
      String preCommands, String postCommands, boolean enable) {
      super(name, resources, targetDestination, targetType, createEntireDirs, preCommands,
         postCommands);
      this.enable = enable;
   }

   public DebuggerAutoDeployOperation(AutoDeployOperationData operation, boolean enable) {
      super(operation);
      this.enable = enable;
   }

   /**
    * Creates a blank operation with no resource list, to be filled by initializeFromString, which
    * creates the list when it is missing.
    */
   public DebuggerAutoDeployOperation() {
      super(emptyString, null, emptyString, emptyString, false, emptyString, emptyString);
      this.enable = false;
   }

   public boolean isEnabled() {
      return enable;
   }

   public void setEnable(boolean enable) {
      this.enable = enable;
   }

   /**
    * This function is dual operation with toInitializeString()
    * 
    * @param str the serialized operation
    * @return this operation, or null if the string contains an unknown field type
    * @see #toInitializeString()
    */
   public DebuggerAutoDeployOperation initializeFromString(String str) {
      int pos, len;
      // One-element array used as an out parameter: each extract helper stores the index just past
      // the value it read, and the loop resumes there.
      int[] tmp = new int[1];
      IResource res;
      len = str.length();
      res = null;
      pos = 0;
      // Resources read below are appended to whatever list is already present; a fresh list is
      // made only when none exists.
      if (getResources() == null) {
         setResources(new ArrayList<IResource>());
      }
      // Tags may come in any order. Example: "000003abc" is tag '0', length "00003" and value
      // "abc", so the name becomes abc and pos moves to 9, which ends the loop.
      while (pos < len) {
         switch (str.charAt(pos)) {
            case T_NAME:
               setName(extractString(str, pos + 1, tmp));
               break;
            case T_TARGET:
               setTargetDestination(extractString(str, pos + 1, tmp));
               break;
            case T_TTYPE:
               setTargetType(extractString(str, pos + 1, tmp));
               break;
            case T_RESOURCE:
               res = extractResource(str, pos + 1, tmp);
               if (res != null) {
                  getResources().add(res);
               }
               break;
            case T_DIR_OPTION:
               setCreateEntireDirs(extractBoolean(str, pos + 1, tmp));
               break;
            case T_PRECOMMAND:
               setPreCommands(extractString(str, pos + 1, tmp));
               break;
            case T_POSTCOMMAND:
               setPostCommands(extractString(str, pos + 1, tmp));
               break;
            case T_ENABLE:
               setEnable(extractBoolean(str, pos + 1, tmp));
               break;
            // An unrecognized tag aborts the whole parse, but fields already set on this object
            // stay set.
            default:
               System.err
                  .println("Bad type [" + str.charAt(pos) + "] in the initial string at " + pos);
               return null;
         }
         pos = tmp[0];
      }
      return this;
   }

   /**
    * Reads the five digits at pos as the value length, then returns the value that follows. A
    * non-numeric length makes the Integer constructor throw NumberFormatException, and a length
    * running past the end throws StringIndexOutOfBoundsException; neither is caught here or by
    * initializeFromString.
    */
   private String extractString(String str, int pos, int cursor[]) {
      Integer len;

      len = new Integer(str.substring(pos, pos + LEN_FIELD_LENGTH));
      pos += LEN_FIELD_LENGTH;
      cursor[0] = pos + len.intValue();
      return str.substring(pos, cursor[0]);
   }

   /**
    * Boolean.parseBoolean gives true only for the text true, ignoring case; any other text gives
    * false.
    */
   private boolean extractBoolean(String str, int pos, int cursor[]) {
      String b;

      b = extractString(str, pos, cursor);
      return Boolean.parseBoolean(b);
   }

   /**
    * The first character of the value is the resource type letter and the rest is the workspace
    * path. Projects are looked up by the path's last segment only. An unknown letter or a missing
    * workspace returns null, which the caller skips.
    */
   private IResource extractResource(String str, int pos, int cursor[]) {
      String res;
      IPath path;
      IResource resource;
      IWorkspace workspace;

      res = extractString(str, pos, cursor);
      path = new Path(res.substring(1));
      resource = null;
      workspace = ResourcesPlugin.getWorkspace();
      if (workspace != null) {
         if (res.charAt(0) == RT_FOLDER) {
            resource = workspace.getRoot().getFolder(path);
         } else if (res.charAt(0) == RT_FILE) {
            resource = workspace.getRoot().getFile(path);
         } else if (res.charAt(0) == RT_PROJECT) {
            resource = workspace.getRoot().getProject(path.lastSegment());
         }
      }
      return resource;
   }

   /**
    * Serializes this operation. Strings longer than MAX_STRING_LENGTH are truncated.
    * 
    * @return String
    * @see #initializeFromString(String)
    */
   public String toInitializeString() {
      DebuggerAutoDeployOperation op;
      StringBuffer output;

      op = this;
      output = new StringBuffer();
      output.append("" + T_NAME + formFromString(op.getName()));
      output.append("" + T_TARGET + formFromString(op.getTargetDestination()));
      output.append("" + T_TTYPE + formFromString(op.getTargetType()));
      // Each resource is emitted as its own tagged field, so the parser adds them back one by one
      // in the same order.
      output.append(formFromResources(op.getResources()));
      output.append("" + T_DIR_OPTION + formFromBoolean(op.getCreateEntireDirs()));
      output.append("" + T_PRECOMMAND + formFromString(op.getPreCommands()));
      output.append("" + T_POSTCOMMAND + formFromString(op.getPostCommands()));
      // Example: an enabled operation ends with "700004true".
      output.append("" + T_ENABLE + formFromBoolean(op.isEnabled()));
      return output.toString();
   }

   private String formFromString(String str) {
      int len;

      len = str.length();
      // Truncating keeps the length within five digits, so the parser never misreads where the
      // next field starts.
      if (len > MAX_STRING_LENGTH) {
         System.err.println("Too long string (" + len + " > " + MAX_STRING_LENGTH + "). "
                  + "Truncate it to " + MAX_STRING_LENGTH + "characters.");
         str = str.substring(0, MAX_STRING_LENGTH);
         len = MAX_STRING_LENGTH;
      }
      DecimalFormat fmt = new DecimalFormat("0");
      //"0" means there is no fractional part
      fmt.setMinimumIntegerDigits(LEN_FIELD_LENGTH); //pad with leading zeros
      return fmt.format(len) + str;
   }

   private String formFromBoolean(boolean value) {
      return formFromString(Boolean.toString(value));
   }

   /**
    * Resources of any type other than file, folder or project are left out of the output.
    */
   private String formFromResources(ArrayList<IResource> resources) {
      StringBuffer output;

      output = new StringBuffer();
      for (IResource res : resources) {
         if (res.getType() == IResource.FILE) {
            // Example: file /proj/a.c becomes "3", then "00010", then "L/proj/a.c".
            output.append("" + T_RESOURCE
                     + formFromString("" + RT_FILE + res.getFullPath().toString()));
         } else if (res.getType() == IResource.FOLDER) {
            output.append("" + T_RESOURCE
                     + formFromString("" + RT_FOLDER + res.getFullPath().toString()));
         } else if (res.getType() == IResource.PROJECT) {
            output.append("" + T_RESOURCE
                     + formFromString(""+ RT_PROJECT + res.getFullPath().toString()));
         }
      }
      return output.toString();
   }
}
