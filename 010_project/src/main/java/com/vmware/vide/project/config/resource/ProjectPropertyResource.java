/*
 * Parses a property test once in the constructor into a property name, a value and one of four
 * comparators, which isAvailable later applies to the project's current value of that property.
 * The inner comparator classes read the outer value and valuePattern fields, which the constructor
 * sets before it creates the comparator. A property that is not set makes the resource
 * unavailable, whatever the operator. createDefault creates nothing and reports OK.
 */
package com.vmware.vide.project.config.resource;

import com.vmware.vide.project.config.devkit.MenuResource;
import com.vmware.vide.project.manager.ProjectManager;
import com.vmware.vide.project.utils.Utils;
import com.vmware.vide.project.utils.VIDEProjectException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

/*
 * Available when a project property satisfies a test of the form
 * "name == value", "name != value", "name =~ regex" or "name !~ regex".
 */

public class ProjectPropertyResource extends AbstractProjectResource {

   /**
    * Project property comparator interface.
    */
   private interface IComparator {
      boolean eval(String propertyValue);
   }

   /**
    * Equal comparator.
    */
   private class Equal implements IComparator {
      public Equal() {
      }

      @Override
      public boolean eval(String propertyValue) {
         // Literal, case-sensitive comparison against the value with surrounding quotes removed.
         return value.equals(propertyValue);
      }
   }

   /**
    * Not equal comparator.
    */
   private class NotEqual implements IComparator {
      public NotEqual() {
      }

      @Override
      public boolean eval(String propertyValue) {
         return !value.equals(propertyValue);
      }
   }

   /**
    * Regular expression match comparator.
    */
   private class Match implements IComparator {
      public Match() {
      }

      @Override
      public boolean eval(String propertyValue) {
         // find() accepts a match anywhere in the property value: the regex "deb" matches "debug",
         // so anchors are needed to test the whole value.
         Matcher m = valuePattern.matcher(propertyValue);

         return m.find();
      }
   }

   /**
    * Regular expression not match comparator.
    */
   private class NotMatch implements IComparator {
      public NotMatch() {
      }

      @Override
      public boolean eval(String propertyValue) {
         Matcher m = valuePattern.matcher(propertyValue);

         return !m.find();
      }
   }

   /**
    * Group 1 is the name, a run of non-whitespace; group 2 is "=" or "!" followed by "=" or "~";
    * group 3 is the rest. For "BUILD == \"debug\"" this gives BUILD, == and "\"debug\"". Because
    * the name is greedy, "a===b" parses as name "a=", operator == and value "b".
    */
   private static final String COMPARE_PATTERN = "([^\\s]+)\\s*([=!][=~])\\s*(.*)";
   private static final String ERR_BAD_PROPERTY_TEST = "Bad property test [%s].";
   private static final String ERR_NO_PROPERTY = "Property is not specified.";
   private static final String ERR_NO_COMPARATOR = "Comparator is not specified.";
   private static final String ERR_BAD_COMPARATOR = "Bad comparator [%s].";

   private final String property;
   private final String value;
   private final Pattern valuePattern;
   private final IComparator comparator;

   public ProjectPropertyResource(String propertyTest) {
      if (propertyTest == null) {
         throw new NullPointerException();
      }

      // DOTALL lets the value group run across line breaks.
      Pattern p = Pattern.compile(COMPARE_PATTERN, Pattern.DOTALL);
      Matcher m = p.matcher(propertyTest);

      if (!m.find()) {
         throw new IllegalArgumentException(String.format(ERR_BAD_PROPERTY_TEST, propertyTest));
      }

      String property = m.group(1);
      if (property.isEmpty()) {
         throw new IllegalArgumentException(ERR_NO_PROPERTY);
      }

      String value = m.group(3).trim();
      // Quotes are stripped only when the trimmed value both starts and ends with one: "\"a b\""
      // becomes a b, while a lone quote character is kept as it is.
      if ((value.length() > 1) && value.startsWith("\"") && value.endsWith("\"")) {
         value = value.substring(1, value.length()-1);
      }

      String comparator = m.group(2);
      if (comparator.isEmpty()) {
         throw new IllegalArgumentException(ERR_NO_COMPARATOR);
      }

      // For =~ and !~, an invalid regex makes the constructor throw PatternSyntaxException from
      // Pattern.compile.
      this.property = property;
      this.value = value;
      // The value is compiled as a regex only for =~ and !~; == and != compare it literally.
      this.valuePattern = (comparator.equals("=~") || comparator.equals("!~"))
            ? Pattern.compile(value) : null;
      IComparator c = null;

      if (comparator.equals("==")) {
         c = new Equal();
      } else if (comparator.equals("!=")) {
         c = new NotEqual();
      } else if (comparator.equals("=~")) {
         c = new Match();
      } else if (comparator.equals("!~")) {
         c = new NotMatch();
      }

      if (c == null) {
         throw new IllegalArgumentException(String.format(ERR_BAD_COMPARATOR, comparator));
      }

      this.comparator = c;
   }

   @Override
   public String getResourceId() {
      return "project_property";
   }

   @Override
   public boolean isAvailable(IProject project) {
      String value = ProjectManager.getProjectProperty(project, property);

      if (value == null) {
         return false;
      }
      // Placeholders in the stored value are filled from all project properties before the
      // comparison, so the test sees the expanded value.
      value = Utils.replaceContent(value, ProjectManager.getAllProjectProperties(project));
      return comparator.eval(value);
   }

   @Override
   public MenuResource.STATUS createDefault(IProject project, int when, boolean ask) throws VIDEProjectException {
      return MenuResource.STATUS.OK;
   }
}
