/*
 * Expands {{name}} variables in text against a node of the wizard content tree. For each variable,
 * a visitor is wound from the node up through its parents and takes the first value found. The
 * order is project data options, then category options, then at the wizard type the
 * nature-specific project properties, devkit system properties and globalInfo. Found values that
 * themselves contain {{ are expanded recursively. A set of the names currently being expanded
 * catches circular definitions and collapses the text being expanded to an empty string.
 */
package com.vmware.vide.project.config.wizard;

import com.vmware.vide.project.config.devkit.DevkitInfo;
import com.vmware.vide.project.config.devkit.ProjectProperty;
import com.vmware.vide.project.config.wizard.project.ProjectData;
import com.vmware.vide.project.config.wizard.project.ProjectOption;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class SearchVariable {
   private static final String EMPTY_STRING = "";

   class SearchVariableVisitor implements IWindVisitor {
      private final String variable;
      private String value;
      /**
       * Filled from the nearest category that defines project_nature, then reused at the wizard
       * type to pick the nature-specific project properties.
       */
      private String[] natureids;

      SearchVariableVisitor(String variable) {
         this.variable = variable;
      }

      @Override
      public boolean visit(AbstractContent data) {
         if (data instanceof ProjectData) {
            ProjectData pd = (ProjectData) data;
            if (pd.getOptions() != null) {
               ProjectOption opt = pd.getOptions().get(variable);
               if (opt != null) {
                  this.value = opt.getValue();
                  // Returning false stops the wind, so nearer scopes override farther ones.
                  return false;
               }
            }
         } else if (data instanceof WizardCategory) {
            // check for property: project_nature
            WizardCategory wc = (WizardCategory) data;
            if (natureids == null) {
               Hashtable<String, String> props = wc.getProperties();
               String ids = props.get("project_nature");
               if (ids != null) {
                  natureids = ids.split(",");
               }
            }

            // check categories
            Map<String, ProjectOption> opts = wc.getProjectOptions();
            if (opts != null) {
               ProjectOption opt = opts.get(variable);
               if (opt != null) {
                  this.value = opt.getValue();
                  return false;
               }
            }
         } else if (data instanceof AbstractWizardType) {
            // devkit system properties and default values of options

            AbstractWizardType awt = (AbstractWizardType) data;
            DevkitInfo di = awt.getDevkitInfo();

            // properties of specified natures
            if (natureids != null) {
               Map<String, ProjectProperty> props = di
                     .getOrderedProjectProperties(natureids);
               ProjectProperty prop = props.get(variable);
               if (prop != null) {
                  this.value = prop.getValue(null);
                  return false;
               }
            }

            // system properties
            String found = di.getSystemProperties().get(variable);
            if (found != null) {
               this.value = found;
               return false;
            }

            // global info
            found = AbstractWizardData.globalInfo.get(variable);
            if (found != null) {
               this.value = found;
               return false;
            }
         }
         // Nothing matched at this node, so the wind continues to the parent.
         return true;
      }

      public String getValue() {
         return value;
      }
   }

   public static String evaluateVariables(String text, AbstractContent ac) {
      Set<String> haveSeen = new HashSet<String>();
      return evaluateVariables(text, ac, haveSeen);
   }

   private static String evaluateVariables(String text, AbstractContent ac,
         Set<String> haveSeen) {
      // Text without {{ is returned as is, without building a buffer.
      if (text.indexOf("{{") == -1) {
         return text;
      }

      StringBuffer sb = new StringBuffer();
      int index = 0;
      int start;
      while ((start = text.indexOf("{{", index)) != -1) {
         // skip extra opening braces
         while ((start + 2 < text.length()) && (text.charAt(start + 2) == '{')) {
            start++;
         }

         int end = text.indexOf("}}", start + 2);
         // An unclosed {{ ends the scan, and the rest of the text from index on is appended
         // untouched.
         if (end == -1) {
            break;
         }

         sb.append(text.substring(index, start));

         String variable = text.substring(start + 2, end);
         // haveSeen holds the variables currently being expanded on this path.
         if (!haveSeen.add(variable)) {
            System.err.println("Found circular definition: [" + variable
                  + "] in " + haveSeen.toString());
            return EMPTY_STRING;
         }
         // Unknown variables come back as an empty string and so vanish from the output.
         String value = evaluate(variable, ac, haveSeen);
         // If a resolved value equals any variable name currently being expanded, the entire
         // text expands to "", not just this variable.
         if (haveSeen.contains(value)) {
            System.err.println("Found circular definition: [" + variable
                  + " : " + value + "] in " + haveSeen.toString());
            return EMPTY_STRING;
         }
         // Removing the name after expansion lets the same variable appear again later in the
         // text, e.g. "{{a}}-{{a}}", without being reported as circular.
         haveSeen.remove(variable);
         if (value != null) {
            sb.append(value);
         }

         index = end + 2;
      }
      sb.append(text.substring(index));

      return sb.toString();
   }

   private static String evaluate(String var, AbstractContent ac,
         Set<String> haveSeen) {
      // The visitor is an inner class, so a SearchVariable instance is needed to create it; a
      // fresh visitor per variable starts with no value and no nature ids.
      SearchVariable sv = new SearchVariable();
      SearchVariableVisitor visitor = sv.new SearchVariableVisitor(var);

      ac.wind(visitor);
      String val = visitor.getValue();
      if (val == null) {
         System.err.println("Specified variable [" + var
               + "] is not found in the scope.");
         return EMPTY_STRING;
      }

      if (val.contains("{{")) {
         // Nested expansion shares haveSeen, so a chain such as a giving {{b}} and b giving {{a}}
         // is reported and the inner text collapses to an empty string.
         val = evaluateVariables(val, ac, haveSeen);
      }

      return val;
   }
}
