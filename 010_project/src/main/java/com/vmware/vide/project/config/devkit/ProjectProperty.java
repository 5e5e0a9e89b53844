package com.vmware.vide.project.config.devkit;

import com.vmware.vide.project.config.wizard.project.IProjectDataAccessor;
import com.vmware.vide.project.utils.Utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A named property (an option) of a project nature. A property with a value_pattern and no value
 * takes its value from the first project file found: group 1 of the first match.
 */
public class ProjectProperty {
   private static final String PROPERTYID_PROJECT_ROOT_PATH = "PROJECT_ROOT_PATH";
   private static final String PROPERTYID_DEFAULT_BUILD_TARGET = "DEFAULT_BUILD_TARGET";

   private final String name;
   private final String value;
   private final String valuePattern;

   public ProjectProperty(String name, String value, String valuePattern) {
      this.name = name;
      this.value = value;
      this.valuePattern = valuePattern;
   }

   public static String getProjectRootPathPropertyID() {
      return PROPERTYID_PROJECT_ROOT_PATH;
   }

   public static String getDefaultBuildTargetPropertyID() {
      return PROPERTYID_DEFAULT_BUILD_TARGET;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }

   /**
    * Without a value, the value pattern (placeholders filled from the current properties) is
    * searched in the first project file the accessor finds. Returns null when nothing matches.
    */
   public String getValue(IProjectDataAccessor accessor) {
      if (value != null || valuePattern == null || accessor == null) {
         return value;
      }
      File file = accessor.getFirstFindProjectFile();
      if (file == null || !file.isFile()) {
         return null;
      }
      String regex = Utils.replaceContent(valuePattern, accessor.getCurrentProperties());
      Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(Utils.getFileContent(file, true));
      if (m.find()) {
         return m.groupCount() > 0 ? m.group(1) : m.group();
      }
      return null;
   }
}
