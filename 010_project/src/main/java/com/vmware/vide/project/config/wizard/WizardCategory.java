/*
 * Category node of the wizard content tree, built recursively from a config node. It reads a fixed
 * set of string properties, project options, wizard data, builders, configurators, validators,
 * templates, user inputs and nested categories. A category is valid when it has a non-empty title
 * and at least one valid wizard data item or subcategory, and, if validators are configured, when
 * every validator reports VALID as true. Several getters merge a category's own settings with
 * those inherited from parent categories, and nearer definitions win for options, user inputs and
 * builders.
 */
package com.vmware.vide.project.config.wizard;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.project.config.devkit.DevkitInfo;
import com.vmware.vide.project.config.devkit.ProjectProperty;
import com.vmware.vide.project.config.vib.UserInput;
import com.vmware.vide.project.config.wizard.project.Builder;
import com.vmware.vide.project.config.wizard.project.ProjectCommand;
import com.vmware.vide.project.config.wizard.project.ProjectCommandRunner;
import com.vmware.vide.project.config.wizard.project.ProjectData;
import com.vmware.vide.project.config.wizard.project.ProjectFile;
import com.vmware.vide.project.config.wizard.project.ProjectOption;
import com.vmware.vide.project.config.wizard.project.Template;
import com.vmware.vide.project.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WizardCategory extends AbstractContent {
   public static final String TAG_CATEGORY = "category";

   private static final String TAG_TITLE = "title";
   private static final String TAG_DESC = "description";

   /** key in a validator command's output that marks the category valid */
   private static final String VALID_KEY = "VALID";

   private static final String[] propertytypes = { TAG_TITLE, TAG_DESC,
         "initpath", "projpath",
         "project_nature", "sourcepath",
         "project_destpath", "file_permission",
         "invalid_project_path", };

   /**
    * Either an enclosing WizardCategory or the AbstractWizardType at the root; several lookups
    * stop climbing at the first parent that is not a category.
    */
   private final Object parent;
   /** list of subcategories belongs to this category */
   private ArrayList<WizardCategory> subcategories;
   /** list of wizard data belongs to this category */
   private ArrayList<AbstractWizardData> wizarddata;
   /** list of permitted templates */
   private List<Template> templates;
   /** properties belongs to this category */
   protected Hashtable<String, String> properties;
   /** project options for each wizard category */
   private Hashtable<String, ProjectOption> projectOptions;
   /** ordered user inputs */
   private LinkedHashMap<String, UserInput> orderedUserInputs;
   /** builders by name */
   private Map<String, List<Builder>> builders;
   /** configurators for the project */
   private List<ProjectCommand> configurators;
   /** validators for the project */
   private List<ProjectCommand> validators;
   private boolean isvalid;

   public WizardCategory(Object parent, Object config) {
      this.parent = parent;
      this.refreshConfig(config);
   }

   public void refreshConfig(Object config) {
      // Invalid is the starting state, so a null config or any exception leaves the category
      // invalid, with the fields not yet assigned still null.
      this.isvalid = false;
      if (config == null) {
         return;
      }

      try {
         projectOptions = ProjectOption.getOptions(config);

         properties = new Hashtable<String, String>();
         for (int i = 0; i < propertytypes.length; i++) {
            String value = ConfigUtil.lookupString(config, propertytypes[i]);
            if ((value != null) && (!value.isEmpty())) {
               properties.put(propertytypes[i], value);
            }
         }

         // Properties are filled before wizard data and templates because both look up properties
         // through this category, e.g. the required properties of project data and sourcepath.
         wizarddata = AbstractWizardData.createWizardData(this, config);
         builders = ProjectData.getBuilders(config, true);
         configurators = ProjectData.getProjectConfigurators(config);
         validators = ProjectData.getProjectValidators(config);
         // sourcepath is searched up the parent chain and is an empty string when no category
         // defines it.
         templates = ProjectFile.getTemplates(config,
               this.getProperty("sourcepath", true));
         orderedUserInputs = UserInput.getOrderedUserInputs(config);

         subcategories = new ArrayList<WizardCategory>();
         ArrayList<Object> nodes = ConfigUtil.lookupList(config,
               WizardCategory.TAG_CATEGORY);
         if ((nodes != null) && (nodes.size() > 0)) {
            for (int i = 0; i < nodes.size(); i++) {
               // Subcategories are built depth-first here, so a whole subtree, including its
               // validator runs, is constructed and checked inside this constructor.
               WizardCategory category = new WizardCategory(this, nodes.get(i));
               if (!category.isValid())
                  continue;
               subcategories.add(category);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }

      // A category with no title stays invalid even if it holds data or subcategories.
      if ((this.getTitle() == null) || (this.getTitle().isEmpty())) {
         return;
      }
      // if the title is found and one or more wizard data or subcategory exists
      // then
      // this category is valid
      if ((wizarddata != null) && (wizarddata.size() > 0)) {
         isvalid = true;
      }
      if ((subcategories != null) && (subcategories.size() > 0)) {
         isvalid = true;
      }
   }

   /**
    * Each call reruns the validators if any are configured. A failure sets isvalid false for good,
    * so later calls skip the validators and return false.
    */
   public boolean isValid() {
      // if category has project validators, run them
      if (isvalid && (validators != null)) {
         isvalid = runCategoryValidators();
      }

      return isvalid;
   }

   private boolean runCategoryValidators() {
      // construct properties
      Map<String, String> properties = getAccessibleProperties();

      // Validators run in list order, and the first whose output lacks VALID true makes the
      // category invalid; an empty list leaves it valid.
      for (ProjectCommand cmd : validators) {
         ProjectCommandRunner runner = ProjectCommandRunner
               .createProjectCommandRunner(null, cmd, properties);
         runner.start();

         Map<String, String> cmdProperties = runner
               .getProjectCommandProperties();
         if (!isValidCategory(cmdProperties)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Builds the property map handed to validator commands. globalInfo goes in first, then devkit
    * system properties, then devkit project properties for all collected natures, then the options
    * of each category from the root down to this one. Each later put overrides earlier values.
    */
   private Map<String, String> getAccessibleProperties() {
      LinkedList<String> natures = new LinkedList<String>();
      LinkedList<WizardCategory> categories = new LinkedList<WizardCategory>();
      Map<String, String> properties = new HashMap<String, String>(
            AbstractWizardData.globalInfo);
      Object current;
      WizardCategory wc;
      // Climbs while the node is a category, collecting categories root-first and natures in
      // root-to-leaf order, e.g. leaf natures "a,b" under a parent with "c,a" give [c, a, b], with
      // the duplicate a kept in its first place. current ends on the first parent that is not a
      // category.
      for (current = this; (current != null)
            && (current instanceof WizardCategory); current = wc.getParent()) {
         wc = (WizardCategory) current;

         // project nature
         Map<String, String> wcProperties = wc.getProperties();
         if (wcProperties.containsKey("project_nature")) {
            String[] ids = wcProperties.get("project_nature").split(",");
            for (int i = ids.length - 1; i >= 0; i--) {
               String id = ids[i].trim();
               if (!id.isEmpty() && !natures.contains(id)) {
                  natures.addFirst(id);
               }
            }
         }

         categories.addFirst(wc);
      }

      // Only a wizard type root adds devkit values; if the chain ends at anything else, only
      // globalInfo and the category options are used.
      if (current instanceof AbstractWizardType) {
         // system properties
         DevkitInfo info = ((AbstractWizardType) current).getDevkitInfo();
         properties.putAll(info.getSystemProperties());

         // options in all the natures
         String[] natureIDs = natures.toArray(new String[natures.size()]);
         for (ProjectProperty pp : info.getOrderedProjectProperties(natureIDs)
               .values()) {
            properties.put(pp.getName(), pp.getValue());
         }
      }

      // options
      for (WizardCategory category : categories) {
         for (ProjectOption option : category.getProjectOptions().values()) {
            properties.put(option.getPropertyVariable(), option.getValue());
         }
      }

      return properties;
   }

   /**
    * Only a non-null map whose VALID value parses as true counts: "TRUE" passes, while "yes" or a
    * missing key does not.
    */
   private boolean isValidCategory(Map<String, String> properties) {
      if ((properties != null) && (properties.containsKey(VALID_KEY))
            && (Boolean.parseBoolean(properties.get(VALID_KEY)))) {
         return true;
      }
      return false;
   }

   public String getTitle() {
      return this.getProperty(TAG_TITLE, false);
   }

   /**
    * Climbs to the topmost category and returns its title.
    */
   public String getRootTitle() {
      if (parent instanceof WizardCategory)
         return ((WizardCategory) parent).getRootTitle();
      return this.getTitle();
   }

   public String getDescription() {
      return this.getProperty(TAG_DESC, false);
   }

   /**
    * Values found locally pass through Utils.replaceContent with globalInfo. An absent property
    * gives an empty string, not null, and the search stops at the first parent that is not a
    * category.
    */
   public String getProperty(String type, boolean searchparent) {
      if (properties.containsKey(type)) {
         return Utils.replaceContent(properties.get(type),
               AbstractWizardData.globalInfo);
      }

      if ((searchparent) && (parent instanceof WizardCategory)) {
         return ((WizardCategory) parent).getProperty(type, searchparent);
      }

      return "";
   }

   /**
    * check if a category has subcategories
    */
   public boolean hasCategory() {
      if (this.subcategories.size() > 0)
         return true;
      return false;
   }

   /**
    * check if a category has data
    */
   public boolean hasData() {
      if (this.wizarddata.size() > 0) {
         return true;
      }
      return false;
   }

   /**
    * A null datatype returns every wizard data item; otherwise only the items whose type matches,
    * e.g. "projectinfo".
    */
   public AbstractWizardData[] getAllData(String datatype) {
      ArrayList<AbstractWizardData> array;
      if (datatype != null) {
         array = new ArrayList<AbstractWizardData>();
         for (int i = 0; i < this.wizarddata.size(); i++) {
            if (wizarddata.get(i).getType().equals(datatype)) {
               array.add(wizarddata.get(i));
            }
         }
      } else {
         array = wizarddata;
      }

      return array.toArray(new AbstractWizardData[array.size()]);
   }

   public AbstractWizardData getOneData(String datatype) {
      if ((datatype != null) && (wizarddata.size() > 0)) {
         AbstractWizardData[] data = this.getAllData(datatype);
         if (data.length > 0) {
            return data[0];
         }
      }
      return null;
   }

   public ProjectData getProjectData() {
      AbstractWizardData pdata = this.getOneData("projectinfo");
      if ((pdata != null) && (pdata instanceof ProjectData)) {
         return (ProjectData) pdata;
      }
      return null;
   }

   /**
    * Parent options are added first, so a category's own option of the same name replaces the
    * inherited one.
    */
   public Hashtable<String, ProjectOption> getAllProjectOptions() {
      Hashtable<String, ProjectOption> opts = new Hashtable<String, ProjectOption>();

      if (this.parent instanceof WizardCategory) {
         opts.putAll(((WizardCategory) parent).getAllProjectOptions());
      }
      opts.putAll(projectOptions);
      return opts;
   }

   public Hashtable<String, ProjectOption> getProjectOptions() {
      return projectOptions;
   }

   public Hashtable<String, String> getProperties() {
      return properties;
   }

   /**
    * Templates are listed from the root category first to this category last, with no duplicates
    * removed.
    */
   public List<Template> getTemplates() {
      List<Template> files = new ArrayList<Template>();
      if (this.parent instanceof WizardCategory) {
         files.addAll(((WizardCategory) parent).getTemplates());
      }
      files.addAll(templates);
      return files;
   }

   @Override
   public Object[] getChildren() {
      return subcategories.toArray(new WizardCategory[subcategories.size()]);
   }

   @Override
   public boolean hasChildren() {
      if (this.subcategories.size() > 0)
         return true;
      return false;
   }

   @Override
   public String getText() {
      return this.getTitle();
   }

   @Override
   public Object getParent() {
      return parent;
   }

   // get inherited user inputs
   public LinkedHashMap<String, UserInput> getOrderedUserInputs() {
      LinkedHashMap<String, UserInput> inputs = new LinkedHashMap<String, UserInput>();

      inputs.putAll(orderedUserInputs);
      if (parent instanceof WizardCategory) {
         LinkedHashMap<String, UserInput> parentinputs = ((WizardCategory) parent)
               .getOrderedUserInputs();
         for (UserInput input : parentinputs.values()) {
            if (!inputs.containsKey(input.getOptionVariable())) {
               inputs.put(input.getOptionVariable(), input);
            }
         }
      } else {
         return inputs;
      }

      return inputs;
   }

   /**
    * Returns the nearest category's builder list under that name, or null when no category up to
    * the root defines it.
    */
   public List<Builder> lookupBuilders(String buildersName) {
      if (builders.containsKey(buildersName))
         return builders.get(buildersName);
      else if (parent instanceof WizardCategory)
         return ((WizardCategory) parent).lookupBuilders(buildersName);
      else
         return null;
   }

   public List<ProjectCommand> getConfigurators() {
      return configurators;
   }
}
