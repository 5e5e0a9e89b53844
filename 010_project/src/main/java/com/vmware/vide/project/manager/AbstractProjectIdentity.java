package com.vmware.vide.project.manager;

import com.vmware.vide.project.config.devkit.ProjectNatureInfo;
import com.vmware.vide.project.utils.NameValueData;
import com.vmware.vide.project.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/**
 * Base identity. Property access goes through ProjectDescription. Because storage is reported
 * unavailable, ProjectDescription falls back to ProjectStorageManager.
 */
public abstract class AbstractProjectIdentity implements IProjectIdentity,
            IProjectStorage {
   String name;

   @Override
   public boolean isValid() {
      return true;
   }

   @Override
   public boolean isProjectStorageAvailable() {
      return false;
   }

   /**
    * Returns a new, empty map when the project has no description.
    */
   @Override
   public Map<String, String> getAllProjectProperties(IProject project) {
      ProjectDescription desc = ProjectManager.getProjectDescription(project);
      if (desc != null) {
         return desc.getAllProperties();
      }

      return new HashMap<String, String>();
   }

   @Override
   public String getProjectProperty(IProject project, String property) {
      ProjectDescription desc = ProjectManager.getProjectDescription(project);
      if (desc != null) {
         return desc.getProperty(property);
      }

      return null;
   }

   @Override
   public boolean putProjectProperties(IProject project,
            Map<String, String> properties, boolean overwrite) {
      ProjectDescription desc = ProjectManager.getProjectDescription(project);
      if (desc != null) {
         return desc.putProperties(properties, overwrite);
      }

      return false;
   }

   @Override
   public boolean putProjectProperty(IProject project, String property,
            String value, boolean overwrite) {
      ProjectDescription desc = ProjectManager.getProjectDescription(project);
      if (desc != null) {
         return desc.putProperty(property, value, overwrite);
      }

      return false;
   }
   
   public void setName(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }
   
   /**
    * Always throws. Identities with a build console must override this.
    */
   public void writeMessageInBuildConsole(IProject project, String message)
			throws Exception {
		throw new Exception("Project build console is not supported");
	}
   /**
    * Methods used for configuring project configuration.
    */

   public final String replaceContent(String content, Map<String, String> properties) {
      return Utils.replaceContent(content, properties);
   }
   
   /**
    * Utility method to parse separator-separated values to List<String>
    * @param value
    * @param separator
    * @return
    */
   public final List<String> getValuesBySeparator (String value, String separator) {
      // value must not be null. The separator is a regex for String.split. With "," the input
      // "a,b,,c" gives [a, b, "", c], and trailing empty parts are dropped. A null separator, or
      // one that is absent, yields [value].
      List<String> values = new ArrayList<String>();
      if((separator != null) &&
            value.contains(separator)) {
         String[] separatedvalues = value.split(separator);
         values.addAll(Arrays.asList(separatedvalues));
      } else {
         values.add(value);
      }
      return values;
   } 

   /**
    * Utility method to get values from project config DB, based on name and the
    * separator
    * @param propertyid
    * @param projectnatures
    * @param properties
    * @return
    */
   public List<String> collectValuesFromProjectNatureInfo(String propertyid,
         String separator,ProjectNatureInfo[] projectnatures, Map<String, String> properties) {
      // Natures with a null or empty value are skipped. Values are appended in nature order, and
      // duplicates are kept.
      List<String> values = new ArrayList<String>();
      for (ProjectNatureInfo nature : projectnatures) {
         String value = nature.getProperty(propertyid);
         if (value != null && !value.isEmpty()) {
            values.addAll(getValuesBySeparator(value, separator));
         }
      }
      return values;
   }
   
   /**
    * Utility method to get the macros + values from the string
    * Accepts the input string in the format key1=val1 key2=val2
    * Sample :  projectname name=${projectName} str=this is a string
    * @param macrostr
    * @return
    */
   public Map<String, String> parseMacroPattern(String macrostr) {
      // macrostr must not be null. Names must be identifiers such as "_x1". A repeated name takes
      // its last value. Parse errors and bad names are printed to stderr and never thrown.
      Map<String, String> macros = new HashMap<String,String>();
      macrostr = macrostr.trim();
      ArrayList<String> errs = new ArrayList<String>();
      ArrayList<NameValueData> namevals = Utils.parseNameValue(macrostr, errs);
      Pattern pattern = Pattern.compile("^[_a-zA-Z][_a-zA-Z0-9]*$");
      for(NameValueData nameval : namevals) {
         String name = nameval.getName();
         Matcher matcher = pattern.matcher(name);
         if (matcher.matches()) {
            if (macros.containsKey(name)
                  && !nameval.getValue().equals(macros.get(name))) {
               System.out.println("Informational: The value ["
                     + macros.get(name) + "] of the macro ["+ name
                     +"] is replaced with the value[" + nameval.getValue() +"].");
            }
            macros.put(name, nameval.getValue());
         } else {
            errs.add("Bad macro name [" + name + "] is specified.");
         }
      }
      for(String err : errs) {
         System.err.println(err);
      }
      return macros;
   }

   /**
    * It retrieves the requested property from the array of ProjectNatureInfo objects.
    * If the property exists in ProjectNatureInfo, it is returned. Otherwise null will be returned
    */
   public String getProperty(ProjectNatureInfo[] natures, String propertyid) {
      // The first non-empty value wins. natures must not be null.
      for (ProjectNatureInfo nature : natures) {
         String value = nature.getProperty(propertyid);
         if (value != null && !value.isEmpty()) {
            return value;
         }
      }
      return null;
   }

   /**
    * It retrieves the requested property from the userproperties Map<String,String> or
    * from the ProjectNatureInfo objects. Finally it replaces the macros with the corresponding values
    * If the property is not present, it will be assigned with the default value
    */
   public String getProperty(ProjectNatureInfo[] natures, String defaultvalue, String propertyid,
         Map<String, String> userproperties) {
      // Precedence is user property, then first non-empty nature value, then the default. A user
      // key mapped to null therefore returns null and skips macro replacement.
      String value = defaultvalue;
      if ((userproperties != null) && userproperties.containsKey(propertyid)) {
         value = userproperties.get(propertyid);
      } else {
         String natureValue = getProperty(natures, propertyid);
         if (natureValue != null) {
            value = natureValue;
         }
      }
      if (value != null) {
         // Macros are expanded from userproperties only, and it may be null here.
         value = replaceContent(value, userproperties);
      }
      return value;
   }
}
