/*
 * Builds one user input setting from a parsed configuration node, read through ConfigUtil lookups,
 * and tracks its current value, its validity state and whether it is enabled. The static
 * getOrderedUserInputs turns a config's "userinput" list into an insertion-ordered map keyed by
 * property variable. That map keeps only inputs with a title and a property variable, and only the
 * first input for each key. The constructor also parses nested input helpers and enable
 * conditions, logging and skipping malformed entries. setValue recomputes a cached status that the
 * isInputValue queries read, and validity and severity together decide whether a bad value is
 * reported as an error, a warning or informational.
 */
package com.vmware.vide.project.config.vib;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;

public class UserInput implements Cloneable
{

   // //////////////////////////////////////////////////////////////////////
   // constants

   // for Log
   private static ILog logger = ProjectPlugin.getDefault().getLog();

   /**
    * Validity kinds compared in isValidValue; a validity string matching neither is treated as
    * always valid.
    */
   public static final String VALIDITY_NOT_EMPTY = "not_empty";
   public static final String VALIDITY_MATCH = "match";

   /**
    * getInputValueStatus maps severity to an input state for invalid values: critical gives error,
    * moderate gives warning, and anything else, including null, gives informational.
    */
   public static final String SEVERITY_CRITICAL = "critical";
   public static final String SEVERITY_MODERATE = "moderate";
   public static final String SEVERITY_INFORMATIONAL = "informational";

   public static final String INPUT_STATE_NORMAL = "normal";
   public static final String INPUT_STATE_ERROR = "error";
   public static final String INPUT_STATE_WARNING = "warning";
   public static final String INPUT_STATE_INFORMATIONAL = "informational";

   /**
    * Widget types; getWidgetType falls back to text when the configured type is null or empty.
    */
   public static final String INPUTTYPE_TEXT = "text";
   public static final String INPUTTYPE_COMBO = "combo";
   public static final String INPUTTYPE_TEXTBOX = "textbox";
   public static final String INPUTTYPE_COMBOTEXT = "combotext";
   public static final String INPUTTYPE_LABEL = "label";

   /**
    * Used only as the name suffix in getQualifiedCheckboxName; the checkbox field itself holds a
    * selection word such as CHECKBOX_SELECTED.
    */
   private static final String INPUTTYPE_CHECKBOX = "checkbox";
   public static final String CHECKBOX_SELECTED = "selected";
   public static final String CHECKBOX_NOTSELECTED = "notselected";

   /**
    * Keys looked up in each map of an input_helper list by lookupUserInputHelpers.
    */
   public static final String INPUT_HELPER_NAME = "name";
   public static final String INPUT_HELPER_COMMAND = "command";
   public static final String INPUT_HELPER_COMMAND_ID = "id";
   public static final String INPUT_HELPER_COMMAND_ARG = "arg";

   public static final String ENABLE_WHEN = "enable_when";
   public static final String ENABLE_WHEN_TITLE = "title";
   public static final String ENABLE_WHEN_PATTERN = "pattern";

   /**
    * An enable_when title with this prefix refers to the other input's checkbox; the prefix is
    * stripped before the title is stored, so "checkbox:Foo" becomes title "Foo" with checkbox
    * true.
    */
   public static final String CHECKBOX_PREFIX = "checkbox:";

   private final String UNEXPECTED_ELEMENT = "Unexpected element %s in %s.";
   private final String BAD_ELEMENT = "Bad element in %s.";
   private final String ERR_TOO_MANY_ELEMENT =
         "Userinput [%s] specifies multiple %s elements in %s element.";
   private final String ERR_MISSING_ELEMENT =
         "Userinput [%s] does not specify a %s element in %s element.";

   // //////////////////////////////////////////////////////////////////////
   // variables

   private final String title;
   private final String desc;
   /**
    * The configured default; the constructor copies it into value, so the current value starts
    * equal to the default.
    */
   private String def_value;
   private final String property_var;
   private final String input_pattern;
   private String value;
   private final String input_values;
   private final String input_type;
   /**
    * Null means the input has no checkbox; otherwise the text is compared case-insensitively with
    * CHECKBOX_SELECTED.
    */
   private String checkbox;
   private final String validity;
   private final String severity;
   /**
    * Cached result of getInputValueStatus; null until first computed, then refreshed by each
    * setValue.
    */
   private String inputvalue_status;
   private List<UserInputHelper> inputHelpers;
   private final List<UserInputEnableCondition> enableConditions;
   /**
    * Consulted only when checkbox is null; it starts false until setEnabled is called.
    */
   private boolean enabled;

   // for multiple values
   private Map<String, String> values;

   // ///////////////////////////////////////////////////////////////////
   // constructor

   public UserInput(Object configinfo)
   {
      title = ConfigUtil.lookupString(configinfo, "title");
      desc = ConfigUtil.lookupString(configinfo, "description");
      value = def_value =
            ConfigUtil.lookupString(configinfo, "default");
      property_var =
            ConfigUtil.lookupString(configinfo, "property_variable");
      input_pattern =
            ConfigUtil.lookupString(configinfo, "input_pattern");
      input_values =
            ConfigUtil.lookupString(configinfo, "input_values");

      checkbox = ConfigUtil.lookupString(configinfo, "checkbox");

      input_type = ConfigUtil.lookupString(configinfo, "type");

      validity = ConfigUtil.lookupString(configinfo, "validity");
      severity = ConfigUtil.lookupString(configinfo, "severity");

      // The helper list is never null (empty when none are configured), while the condition list
      // is null when enable_when is absent or empty.
      inputHelpers = lookupUserInputHelpers(configinfo);
      enableConditions = lookupUserInputEnableConditions(configinfo);

      inputvalue_status = null;
   }

   @Override
   public UserInput clone()
   {
      UserInput ret = null;
      try
      {
         // The helper list is rebuilt with cloned helpers and the values map is copied. Every
         // other field is the shallow copy made by super.clone.
         ret = (UserInput) super.clone();
         if (inputHelpers != null) {
            ret.inputHelpers = new ArrayList<UserInputHelper>();
            for (UserInputHelper helper : inputHelpers) {
               ret.inputHelpers.add(helper.clone());
            }
         }
         if (values != null) {
            ret.values = new HashMap<String, String>(values);
         }
      }
      catch (CloneNotSupportedException e)
      {
         // impossible case
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project",
               "Failed to clone the UserInput.", e));
      }
      return ret;
   }

   public boolean isValid()
   {
      // Both title and property variable must be non-null and non-empty; getOrderedUserInputs
      // drops any input failing this check.
      if ((this.title == null ||
            this.title.isEmpty()) ||
            (this.property_var == null ||
            this.property_var.isEmpty())) {
         return false;
      }

      return true;
   }

   public boolean isUserInputEnabled() {
      // A configured checkbox takes precedence: the enabled flag is ignored whenever checkbox is
      // non-null.
      if (checkbox != null) {
         return isCheckBoxSelected();
      } else {
         return isEnabled();
      }
   }

   private boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean b) {
      this.enabled = b;
   }

   /**
    * NOTE: If 'type' is empty, the 'default' widget type is set to 'text' type.
    *
    * @return widget type for the view
    */
   public String getWidgetType()
   {
      if (input_type != null && !input_type.isEmpty()) {
         return input_type;
      }

      return INPUTTYPE_TEXT;
   }

   public String getOptionVariable()
   {
      return property_var;
   }

   public boolean hasMultipleValues()
   {
      if (values != null && !values.isEmpty()) {
         return true;
      }
      return false;
   }

   public Map<String, String> getValues()
   {
      return values;
   }

   /**
    * A null value removes the key instead of storing null; the map is still created, so an
    * all-removed map makes hasMultipleValues return false.
    */
   public void putValueForMultipleValues(String key, String value)
   {
      if (values == null) {
         values = new HashMap<String, String>();
      }

      if (value == null) {
         values.remove(key);
         return;
      }

      values.put(key, value);
   }

   /**
    * NOTE: The title if following User_option_id is removed.
    * ex) inputstage.Input branch weight which we use the 'Input branch weight'.
    *
    * @return short title
    */
   public String getTitle()
   {
      // Strips everything up to and including the first dot, so "a.b.c" gives "b.c" and a title
      // with no dot is returned whole; title must be non-null, which isValid guarantees for inputs
      // from getOrderedUserInputs.
      int index = title.indexOf(".");
      if (index != -1) {
         return title.substring(index + 1);
      }
      return title;
   }

   public String getFullTitle()
   {
      return title;
   }

   public String getDescription()
   {
      return desc;
   }

   public boolean isCheckBoxNeeded()
   {
      if (checkbox != null) {
         return true;
      }

      return false;
   }

   public boolean isCheckBoxSelected()
   {
      // Any other text, including CHECKBOX_NOTSELECTED, counts as not selected.
      if (checkbox != null && checkbox.equalsIgnoreCase(CHECKBOX_SELECTED)) {
         return true;
      }

      return false;
   }

   public void setUserInputEnable(boolean enable)
   {
      // When no checkbox is configured this does nothing, so it cannot give an input a checkbox.
      if (checkbox != null) {
         checkbox = enable ? CHECKBOX_SELECTED : CHECKBOX_NOTSELECTED;
      }
   }

   /**
    * Starts from the configured default, lets a stored property value for property_var replace it,
    * then expands "{{" references against the same properties; def_value must be non-null, and
    * when updatecurrentvalue is true, value must be non-null too.
    */
   public String getDefaultValue(Map<String, String> properties,
                                 boolean updatecurrentvalue)
   {
      String cur_def_value = def_value;
      // A default that mentions PROJECT_NAME is never replaced by the stored property, so its
      // reference is always expanded from the default text.
      if (properties.containsKey(property_var) &&
            !cur_def_value.contains("PROJECT_NAME")) {
         cur_def_value = properties.get(property_var);
      }

      // handle a reference string
      if (cur_def_value.contains("{{")) {
         // Expansion runs after the override, so references inside a stored property value are
         // resolved as well.
         cur_def_value = Utils.replaceContent(cur_def_value, properties);
      }

      if (updatecurrentvalue) {
         // setValue runs only when the value differs, and it also recomputes the cached status.
         if (!value.equals(cur_def_value)) {
            setValue(cur_def_value);
         }
      }

      return cur_def_value;
   }

   public String getDefaultValue(Map<String, String> properties)
   {
      return getDefaultValue(properties, false);
   }

   public String getInputPattern()
   {
      return input_pattern;
   }

   /**
    * Splits on ";", so "a;b;c" gives three entries, "a" gives one, and null gives an empty array;
    * split also drops trailing empty pieces, so "a;b;" gives two.
    */
   public String[] getInputValues()
   {
      if (input_values != null) {
         if (input_values.indexOf(";") != -1) {
            return input_values.split(";");
         }
         return new String[] { input_values };
      }

      return new String[] {};
   }

   public String getValue()
   {
      return value;
   }

   public void setValue(String value)
   {
      // The status is refreshed right away so the isInputValue queries reflect the new value
      // without passing refresh.
      this.value = value;
      this.inputvalue_status = getInputValueStatus(true);
   }

   /**
    * The LinkedHashMap keeps config order; a null "userinput" list yields an empty map.
    */
   public static LinkedHashMap<String, UserInput> getOrderedUserInputs(Object config)
   {
      LinkedHashMap<String, UserInput> userinputs =
            new LinkedHashMap<String, UserInput>();

      ArrayList<Object> inputs = ConfigUtil.lookupList(config, "userinput");
      if (inputs == null)
         return userinputs;

      for (int i = 0; i < inputs.size(); i++) {
         UserInput input = new UserInput(inputs.get(i));
         // add valid userinput to the map
         if (input.isValid() && !userinputs.containsKey(input.property_var)) {
            userinputs.put(input.property_var, input);
         }
      }

      return userinputs;
   }

   public String getValidity()
   {
      return validity;
   }

   public String getSeverity()
   {
      return severity;
   }

   public List<UserInputHelper> getUserInputHelpers() {
      return inputHelpers;
   }

   public List<UserInputEnableCondition> getEnableConditions() {
      return enableConditions;
   }

   /**
    * <Pre>
    * Return true if
    * 1. validity is not available.
    * 2. validity is 'not_empty' and value is not empty.
    * 3. validity is 'match' and input_values are not empty and value
    * exists in input_values or matches to input_pattern.
    * 4. validity is 'match' and input_values are empty and value matches
    * to input_pattern, or input_pattern is empty.
    * </Pre>
    * @return true if the current value is valid
    */
   public boolean isValidValue()
   {
      // This local value shadows the field and holds the same content, read through the getter.
      String validate = getValidity();
      String value = getValue();
      if (validate == null || validate.isEmpty()) {
         return true;
      }

      if (validate.equals(VALIDITY_NOT_EMPTY)) {
         if (value == null || value.trim().isEmpty()) {
            return false;
         }
         return true;
      } else if (validate.equals(VALIDITY_MATCH)) {
         // Example with input_values "a;b" and pattern "[0-9]+": "b" is valid from the list, "42"
         // is valid by pattern, and "x" and "" are invalid.
         String[] inputValues = getInputValues();
         String regexp = getInputPattern();

         // There is no input_values element.
         if (inputValues.length == 0) { // check using input_pattern
            if (regexp == null || regexp.isEmpty()) {
               return true;
            }

            if (value == null) {
               return false;
            }
            // String.matches needs the whole value to match, not just a substring.
            return value.matches(regexp);
         }

         // There are pre-defined values(input_values)
         if (value == null || value.isEmpty()) {
            return false;
         }

         // check if the value is among input values.
         for (String val : inputValues) {
            if (val.equals(value)) {
               return true;
            }
         }

         // value is not among input values; fall back to the input pattern.
         if (regexp == null || regexp.isEmpty()) {
            return false;
         }

         // return true if value matches with regexp.
         return value.matches(regexp);
      }

      return true;
   }

   /**
    * Each of these queries reuses the cached status when present, and otherwise computes it and
    * caches it.
    */
   public boolean isInputValueNormal()
   {
      return getInputValueStatus(false).equals(INPUT_STATE_NORMAL);
   }

   public boolean isInputValueError()
   {
      return getInputValueStatus(false).equals(INPUT_STATE_ERROR);
   }

   public boolean isInputValueWarning()
   {
      return getInputValueStatus(false).equals(INPUT_STATE_WARNING);
   }

   public boolean isInputValueInformational()
   {
      return getInputValueStatus(false).equals(INPUT_STATE_INFORMATIONAL);
   }

   public boolean hasEnableConditions() {
      return enableConditions != null && !enableConditions.isEmpty();
   }

   public String getInputValueStatus(boolean refresh)
   {
      // With refresh false, a cached status is returned as is, even if validity-related state
      // changed without a setValue.
      if (!refresh && inputvalue_status != null) {
         return inputvalue_status;
      }

      // Example: validity not_empty, severity moderate and value "  " fail the trimmed check, so
      // the status becomes warning.
      if (isValidValue()) {
         inputvalue_status = INPUT_STATE_NORMAL;
      } else {
         // not valid
         if (SEVERITY_CRITICAL.equals(getSeverity())) {
            inputvalue_status = INPUT_STATE_ERROR;
         } else if (SEVERITY_MODERATE.equals(getSeverity())) {
            inputvalue_status = INPUT_STATE_WARNING;
         } else { // SEVERITY_INFORMATIONAL or others
            inputvalue_status = INPUT_STATE_INFORMATIONAL;
         }
      }

      return inputvalue_status;
   }

   public QualifiedName getQualifiedName(String in_category)
   {
      // The key joins the full title and the widget type, so title "stage.Weight" with type text
      // gives local name "stage.Weighttext".
      return new QualifiedName(in_category, this.title + getWidgetType());
   }

   public QualifiedName getQualifiedCheckboxName(String in_category)
   {
      // The "checkbox" suffix keeps the checkbox key apart from the value key of the same input.
      return new QualifiedName(in_category, this.title + INPUTTYPE_CHECKBOX);
   }

   // ////////////////////////////////////////////////////////////////
   // private methods

   @SuppressWarnings("unchecked")
   private List<UserInputHelper> lookupUserInputHelpers(Object configinfo) {
      List<UserInputHelper> helpers = new ArrayList<UserInputHelper>();
      List<Object> helperNodes =
            ConfigUtil.lookupList(configinfo, "input_helper");
      if (helperNodes == null || helperNodes.isEmpty()) {
         return helpers;
      }

      for (Object helperNode : helperNodes) {
         // Each input_helper entry must be a list of single maps; anything else is logged and
         // skipped.
         if (!(helperNode instanceof List)) {
            // Ignore input_helper that is not a list of elements.
            String msg = String.format(BAD_ELEMENT, "input_helper");
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
            continue;
         }

         UserInputHelper h = new UserInputHelper();
         h.commands = new ArrayList<UserInputHelperCommand>();
         for (Object item : (List<Object>) helperNode) {
            // ignore unexpected elements.
            if (!(item instanceof Map)) {
               String msg = String.format(BAD_ELEMENT, "input_helper");
               logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
               continue;
            }

            Map<String, Object> h_data = (Map<String, Object>) item;
            // A later name entry in the same helper overwrites an earlier one.
            if (h_data.containsKey(INPUT_HELPER_NAME)) {
               h.name = (String) h_data.get(INPUT_HELPER_NAME);
            }

            // Each command entry yields one command object, whose id and args come from the list
            // of maps under that key.
            if (h_data.containsKey(INPUT_HELPER_COMMAND)) {
               UserInputHelperCommand command = new UserInputHelperCommand();
               command.args = new ArrayList<String>();

               // retrieve commands = [id, args]
               List<Object> elems = (List<Object>) h_data.get(INPUT_HELPER_COMMAND);
               // The command value is cast to a list without a type check, so the config must
               // supply a list there.
               for (Object elem : elems) {
                  // ignore unexpected elements.
                  if (!(elem instanceof Map)) {
                     String msg = String.format(BAD_ELEMENT, "input_helper");
                     logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
                     continue;
                  }

                  Map<String, String> cmd_elem = (Map<String, String>) elem;
                  // The else-if means a map with both id and arg sets only the id; a repeated id
                  // overwrites the earlier one, while args accumulate in order.
                  if (cmd_elem.containsKey(INPUT_HELPER_COMMAND_ID)) {
                     command.command = cmd_elem.get(INPUT_HELPER_COMMAND_ID);
                  } else if (cmd_elem.containsKey(INPUT_HELPER_COMMAND_ARG)) {
                     command.args.add(cmd_elem.get(INPUT_HELPER_COMMAND_ARG));
                  } else {
                     String msg = null;
                     if (cmd_elem.isEmpty()) {
                        msg = String.format(BAD_ELEMENT, "input_helper");
                     } else {
                        // Only the first key of an unexpected map is named in the log.
                        msg = String.format(UNEXPECTED_ELEMENT,
                                            cmd_elem.keySet().iterator().next(),
                                            "input_helper");
                     }
                     logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
                  }
               }

               // The command is added even when no id was found, leaving its command string null.
               h.commands.add(command);
            }
         }

         // A helper is kept only when it has a name and at least one command; otherwise it is
         // logged and dropped.
         if (h.name == null) {
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project",
                  "Missing name in input_helper"));
         } else if (h.commands.isEmpty()) {
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project",
                  "Missing command in input_helper"));
         } else {
            helpers.add(h);
         }
      }

      return helpers;
   }

   @SuppressWarnings("unchecked")
   private List<UserInputEnableCondition> lookupUserInputEnableConditions(Object configinfo) {
      // Returns null rather than an empty list when enable_when is absent, which
      // hasEnableConditions accounts for.
      List<UserInputEnableCondition> conditions = null;
      List<Object> enableWhen = ConfigUtil.lookupList(configinfo, ENABLE_WHEN);
      if (enableWhen == null || enableWhen.isEmpty()) {
         return conditions;
      }

      conditions = new ArrayList<UserInputEnableCondition>();
      for (Object o : enableWhen) {
         String title = null;
         String pattern = null;
         boolean checkbox = false; // by default, title doesn't mean checkbox.
         boolean hasTitle = false;
         boolean hasPattern = false;

         // Each enable_when item is cast to a list of string maps without a check.
         for (Map<String, String> m : (List<Map<String, String>>) o) {
            if (m.containsKey(ENABLE_WHEN_TITLE)) {
               // The first title is kept and repeats are logged; the continue also skips any
               // pattern in that same map.
               if (hasTitle) {
                  String msg = String.format(ERR_TOO_MANY_ELEMENT, this.title,
                        ENABLE_WHEN_TITLE, ENABLE_WHEN);
                  logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project",
                        msg));
                  continue;
               } else {
                  title = m.get(ENABLE_WHEN_TITLE);
                  // The checkbox flag follows the title that is kept, since it is set in the same
                  // branch.
                  if (title.startsWith(CHECKBOX_PREFIX)) {
                     checkbox = true;
                     title = title.substring(CHECKBOX_PREFIX.length());
                  } else {
                     checkbox = false;
                  }
                  hasTitle = true;
               }
            }

            if (m.containsKey(ENABLE_WHEN_PATTERN)) {
               if (hasPattern) {
                  String msg = String.format(ERR_TOO_MANY_ELEMENT, this.title,
                        ENABLE_WHEN_PATTERN, ENABLE_WHEN);
                  logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project",
                        msg));
                  // As with titles, the first pattern wins and repeats are logged.
                  continue;
               } else {
                  pattern = m.get(ENABLE_WHEN_PATTERN);
                  hasPattern = true;
               }
            }
         }

         // validation and add the condition.
         if (!hasTitle) {
            String msg = String.format(ERR_MISSING_ELEMENT, this.title,
                  ENABLE_WHEN_TITLE, ENABLE_WHEN);
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
            continue;
         } else if (!hasPattern) {
            String msg = String.format(ERR_MISSING_ELEMENT, this.title,
                  ENABLE_WHEN_PATTERN, ENABLE_WHEN);
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
            continue;
         } else if (title.equals(this.title)) {
            String msg = String.format("Userinput [%s] specifies itself.",
                  this.title);
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
            continue;
         }

         // This point is reached only with both a title and a pattern, and with a title, compared
         // after the prefix is stripped, that differs from this input's full title.
         conditions.add(new UserInputEnableCondition(title, pattern, checkbox));
      }

      return conditions;
   }
}
