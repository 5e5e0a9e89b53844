/*
 * Holds the project-wizard configuration for one wizard entry and turns it into an Eclipse
 * project. refreshConfig reads the config tree into options, user inputs, templates, extra
 * natures, builders, configurator and validator commands, and project-name rules. The single-value
 * getters read through the inherited getProperty. getPropertyValues merges global, project,
 * install, devkit, option, user-input and configurator values into one table that the later steps
 * use for text substitution. The expected order is createIProject, then createProjectDirectory to
 * copy template files, then configureProject, which runs the configurators first so their output
 * properties are visible to the steps after them.
 */
package com.vmware.vide.project.config.wizard.project;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.devkit.ProjectNatureInfo;
import com.vmware.vide.project.config.devkit.ProjectProperty;
import com.vmware.vide.project.config.vib.UserInput;
import com.vmware.vide.project.config.vib.VIBData;
import com.vmware.vide.project.config.wizard.AbstractContent;
import com.vmware.vide.project.config.wizard.AbstractWizardData;
import com.vmware.vide.project.config.wizard.AbstractWizardType;
import com.vmware.vide.project.config.wizard.WizardCategory;
import com.vmware.vide.project.utils.Utils;
import com.vmware.vide.project.utils.VIDEProjectException;
import com.vmware.vide.utils.net.HttpLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.Deflater;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNatureDescriptor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import java.util.Base64;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * The inherited parent is the WizardCategory this entry sits under. Templates, options, user
 * inputs, configurators and builder references are merged from it and its ancestors together with
 * this entry's own.
 */
public class ProjectData extends AbstractWizardData {
   /*
   * The plugin's logger.
   */
   private static final ILog logger = ProjectPlugin.getDefault().getLog();
   /*
   * TAG definitions
   */
   public static final String TAG_INITPATH                   = "initpath";
   public static final String TAG_PROJPATH                   = "projpath";
   public static final String TAG_PROJNATURE                 = "project_nature";
   public static final String TAG_PROJFILE_EXTENSION         = "projectfile_extension";
   public static final String TAG_PROJFILE_REQCONTENT        = "projectfile_requiredcontent";
   public static final String TAG_PROJFILE_DIRECTORY         = "projectfile_directory";
   public static final String TAG_PROJECT_DESTPATH           = "project_destpath";
   public static final String TAG_INVALID_PROJECT_PATH       = "invalid_project_path";
   public static final String TAG_CREATE_VIBXML              = "create_vibxml";

   public static final String TAG_PROJECT_FILE               = "projectfile";
   public static final String TAG_TEMPLATE_FILE              = "templatefile";
   public static final String TAG_USER_INPUT                 = "userinput";
   public static final String TAG_SOURCEPATH                 = "sourcepath";
   public static final String TAG_DEFAULTBUILDTARGET                 = "defaultbuildtarget";
   public static final String TAG_FILE                       = "file";
   public static final String TAG_FILE_PERMISSION            = "file_permission";
   public static final String TAG_TYPE                       = "type";
   public static final String TAG_DESTPATH                   = "destpath";
   public static final String TAG_DESTFILENAME               = "destfilename";
   public static final String TAG_RECURSIVE                  = "recursive";

   public static final String TAG_REPLACE_TEXT               = "replacetext";
   public static final String TAG_PROPERTY_VAR               = "property_variable";
   public static final String TAG_TEXT_PATTERN               = "text_pattern";
   public static final String TAG_REPLACE_PATTERN            = "replace_pattern";

   public static final String TAG_TITLE                      = "title";
   public static final String TAG_DESC                       = "description";
   public static final String TAG_DEFAULT                    = "default";
   public static final String TAG_INPUT_PATTERN              = "input_pattern";
   public static final String TAG_INPUT_VALUES               = "input_values";

   public static final String TAG_APPENDLINE_BEFORE          = "appendline_before";
   public static final String TAG_APPENDLINE_AFTER           = "appendline_after";

   /**
    * Keys under which getPropertyValues stores values taken from the IProject or from the Eclipse
    * install location, next to the configured properties.
    */
   public static final String PROP_PROJECT_NAME              = "PROJECT_NAME";
   public static final String PROP_RELATIVE_PROJECT_PATH     = "RELATIVE_PROJECT_PATH";
   public static final String PROP_ABSOLUTE_PROJECT_PATH     = "ABSOLUTE_PROJECT_PATH";
   public static final String PROP_PROJECT_INCLUDE_PATH      = "INCLUDE_PATH";
   public static final String PROP_PROJECT_INCLUDE_FILE      = "INCLUDE_FILE";
   public static final String PROP_CMACROS                   = "CMACROS";
   public static final String PROP_BUILD_OUTPUT_PATH         = "BUILD_OUTPUT_PATH";
   public static final String PROP_WORKBENCH_INSTALLED_PATH  = "WORKBENCH_INSTALLED_PATH";

   public static final String TAG_OPTION                     = "option";
   public static final String TAG_VALUE                      = "value";
   public static final String TAG_SORTRULE                   = "sortrule";
   public static final String TAG_VALIDITY                   = "validity";
   public static final String TAG_SEVERITY                   = "severity";
   public static final String TAG_INPUT_HELPER               = "input_helper";

   public static final String TAG_CHECKBOX                   = "checkbox";
   public static final String TAG_CONDITION                  = "condition";
   public static final String TAG_PROPERTY                   = "property";
   public static final String TAG_PROPERTY_VALUE             = "property_value";

   public static final String TAG_LINKEDRESOURCE_DESTPATH    = "linkedresource_destpath";
   public static final String TAG_LINKEDRESOURCE_FILE        = "linkedresource_file";

   public static final String TAG_ADDITONAL_PROJECTNATURE    = "additional_projectnature";
   public static final String TAG_FILEFOUND                  = "filefound";
   public static final String TAG_FILENAME                   = "filename";

   public static final String TAG_EXTENSION                  = "extension";
   public static final String TAG_REQUIRED_CONTENT           = "requiredcontent";

   public static final String TAG_REMOTE                     = "remote";

   public static final String TAG_BINARY                     = "binary";
   public static final String TAG_IGNORE_NO_SRC              = "ignore_no_src";
   public static final String TAG_WHEN                       = "when";

   /*
    * These tags define builders.
    */
   private static final String TAG_BUILDERS               = "builders";
   private static final String TAG_BUILDERS_NAME          = "name";
   private static final String TAG_BUILD                  = "build";
   private static final String TAG_BUILD_NAME             = "name";
   private static final String TAG_BUILD_ARG              = "arg";
   private static final String TAG_ARG_KEY                = "key";
   private static final String TAG_ARG_VALUE              = "value";
   /**
    * Same text as TAG_BUILDERS: inside a build node, a builders child names another builders group
    * to expand in place instead of naming a builder directly.
    */
   private static final String TAG_BUILD_REFERENCE        = "builders";

   /**
    * Comma-separated list of nature ids in the property table, read by setExtraNatures after the
    * project is created.
    */
   private static final String PROP_EXT_NATURES           = "EXT_NATURES";

   /*
    * These tags define commands, usually used for workbench extensions.
    */
   private static final String TAG_PROJECT_CONFIGURATOR      = "project_configurator";
   private static final String TAG_PROJECT_VALIDATOR         = "project_validator";
   private static final String TAG_COMMAND                   = "command";
   private static final String TAG_ARG                       = "arg";
   private static final String TAG_ID                        = "id";

   private static final String TAG_VALIDATE_PROJECT_NAME     = "validate_project_name";
   private static final String TAG_ALLOW_START_LETTERS       = "allow_start_letters";
   private static final String TAG_ALLOW_OTHER_LETTERS       = "allow_other_letters";

   /*
    * These are some properties used for workbench extensions.
    */
   private static final String PROP_PROJECT_INFO_FILE_NAME     = "PROJECT_INFO_FILE_NAME";
   private static final String PROP_PROJECT_INFO_FILE_LOCATION = "PROJECT_INFO_FILE_LOCATION";

   /**
    * A validator command passes only when its returned properties hold this key with a value that
    * Boolean.parseBoolean reads as true.
    */
   private static final String VALID_KEY                       = "VALID";
   /**
    * runValidators puts the candidate import directory under this key before each validator
    * command runs.
    */
   private static final String IMPORT_PROJECT_DIR_KEY          = "%IMPORT_PROJECT_DIR%";

   /**
    * The property defined by the project identity that holds the project ID.
    */
   private static final String PROP_PROJECT_ID                 = "PROJECT_ID";

   /*
    * It is an invisible character. It is unlikely be part of the wizard title.
    */
   private static final char TITLE_SEP = '\f';

   /**
    * Format strings printed to standard error by getBuilders and addBuildCommands when a builders
    * node is malformed; parsing then skips that node or argument and continues.
    */
   private static final String   ERR_NO_BUILD_NODE        = "No build node in builders node.";
   private static final String   ERR_BUILDER_UNNAMED      = "The builder is unnamed.";
   private static final String   ERR_BAD_ARG_KEY_VALUE    = "Missing key/value in the arg node for the build [%s].";
   private static final String   ERR_CONFLICT_NODES       = "Both name node [%s] and reference node [%s] are specified in the build node.";
   private static final String   ERR_NO_NAME_NO_REFERENCE = "No name/reference node in build node.";
   private static final String   ERR_MISSING_BUILDER      = "Missing the referenced builder [%s].";

   public static final String QUALIFIER = "com.vmware.vide.project.ProjectData";

   /**
    * Returned by getPropertyTypes as the single-value tags this kind of wizard data reads from its
    * config node.
    */
   final private static String[] projwizard_types = new String[] {
      TAG_INITPATH,
      TAG_PROJPATH,
      TAG_PROJNATURE,
      TAG_PROJFILE_EXTENSION,
      TAG_PROJECT_FILE,
      TAG_PROJFILE_DIRECTORY,
      TAG_PROJFILE_REQCONTENT,
      TAG_PROJECT_DESTPATH,
      TAG_FILE_PERMISSION,
      TAG_CREATE_VIBXML,
      TAG_SOURCEPATH,
      TAG_DEFAULTBUILDTARGET,
      TAG_SORTRULE
   };

   /**
    * Returned by getRequiredPropertyTypes: the subset of the tags above that a config entry must
    * supply.
    */
   final private static String[] projwizard_required_types = new String[] {
      TAG_INITPATH,
      TAG_PROJNATURE
   };

   /**
    * Iterated by getPropertyValues when an IProject is given; each name is resolved from the
    * project's name or location rather than from config.
    */
   final private static String[] project_property_types = new String[] {
      PROP_PROJECT_NAME,
      PROP_RELATIVE_PROJECT_PATH,
      PROP_ABSOLUTE_PROJECT_PATH
   };

   private List<Template> templates;
   private VIBData        vibdata;
   /**
    * Options defined on this entry only. getProjectOptions lays these over the parent's options,
    * so an entry option replaces a parent option with the same key.
    */
   private Hashtable<String, ProjectOption>  options;
   /**
    * This entry's user inputs in config order. getOrderedUserInputs appends the parent's inputs
    * after them, skipping keys already present.
    */
   private LinkedHashMap<String, UserInput> orderedUserInputs;
   private boolean        is_wizard_create_vib;
   /**
    * Used as PROJECT_NAME by getPropertyValues while no IProject exists yet, for example during
    * the wizard pages before creation.
    */
   private String         current_project_name;
   private ArrayList<AdditionalProjectNature> additional_projnatures;
   /**
    * Filled through setProjectNatureProperty. The values are copied into every property table
    * after the devkit project properties, so they override entries with the same name.
    */
   private final Map<String, String> projectNaturePathProperties = new HashMap<String, String>();
   /**
    * Builder groups keyed by group name in config order. configureBuilders turns every group into
    * build commands.
    */
   private Map<String, List<Builder>> builders;

   private List<ProjectCommand> configurators;
   /**
    * Output properties collected from configurator commands. getPropertyValues adds them after
    * options and user inputs, so they win over both, until cleanConfiguratorProperties empties the
    * map.
    */
   private Map<String, String> configuratorProperties;

   /**
    * Cache for getProjectFileInTemplate. Once a matching file is found, it is returned without
    * searching again.
    */
   private File projectFile;
   /*
    * Holds the project command that is used to validate whether
    * the project is valid.
    */
   private List<ProjectCommand> validators;

   /**
    * These three patterns and the flag are set together, and only when both regexes and their
    * concatenation compile in refreshConfig.
    */
   private Pattern validStartLetters;
   private Pattern validOtherLetters;
   private Pattern validProjectName;
   private boolean validationRulesExist ;

   /**
    * VIB data starts unset and is looked up and cached on the first getVIBData call.
    */
   public ProjectData(WizardCategory parent,Object config){
      super(parent, "projectinfo", config);
      this.parent = parent;
      this.vibdata = null;
      this.is_wizard_create_vib = false;

   }

   /**
    * Any exception while reading the config marks the data invalid. Fields assigned before the
    * failure keep their new values, while those after it keep their previous ones.
    */
   @Override
   public void refreshConfig(Object config) {
      // Set the inherited variables first.
      super.refreshConfig(config);
      try {
         // The inherited properties must already be refreshed, because the template lookup below
         // reads the source path through getProperty.
         options = ProjectOption.getOptions(config);
         orderedUserInputs = UserInput.getOrderedUserInputs(config);
         // add the templates.
         this.templates = ProjectFile.getTemplates(config, getSourcePath());
         additional_projnatures = getAdditionalProjectNatures(config);

         builders = getBuilders(config, false);
         configurators = getProjectConfigurators(config);
         validators = getProjectValidators(config);

         String startLetters = getRegex(config,TAG_ALLOW_START_LETTERS);
         String otherLetters = getRegex(config, TAG_ALLOW_OTHER_LETTERS);
         
         // The full-name pattern is the plain concatenation: a start regex "[a-z]" and an other
         // regex "[a-z0-9_]*" give "[a-z][a-z0-9_]*". All three patterns must compile before any
         // is stored. Supplying only one regex is logged as an error and installs no rules.
         if (startLetters != null && otherLetters !=null){

            Pattern s = compilePattern(startLetters);
            Pattern o = compilePattern(otherLetters);
            if (s != null && o != null) {
               String start_other = startLetters + otherLetters;
               Pattern p = compilePattern(start_other);
               if (p != null) {
                  validStartLetters = s;
                  validOtherLetters = o;
                  validProjectName = p;
                  validationRulesExist = true;
               }
            }
         }else{
            if(startLetters != null || otherLetters !=null){
               String  message = "Only one of <allow_start_letters> or <allow_other_letters> was specified. Must specify both of them.";
               logger.log(
                     new Status(IStatus.ERROR,"com.vmware.vide.project",
                           message));
            }
         }
         // Reached only when every lookup above finished without throwing.
         isvalid = true;
      } catch (Exception e) {
         isvalid = false;
         System.err.println(e.getMessage());
      }
   }

   /**
    * Null unless refreshConfig stored a complete, compiling set of name rules.
    */
   public Pattern getValidStartLetters()
   {
      return validStartLetters;
   }

   /**
    * Pattern for the characters after the first one; set under the same condition as the start
    * pattern.
    */
   public Pattern getValidLetters()
   {
      return validOtherLetters;
   }
   /**
    * Start and other regexes joined into one pattern, so a whole candidate name can be tested with
    * matcher(name).matches().
    */
   public Pattern getValidProjectName()
   {
      return validProjectName;
   }
   /**
    * True once refreshConfig has installed all three name patterns.
    */
   public boolean isValidationRulesExist()
   {
      return validationRulesExist;
   }
   /**
    * Looks up the validate_project_name block first and then the given tag inside it. Returns null
    * when the block is absent or empty, or when the tag is missing.
    */
   private String getRegex(Object config, String tag)
   {
      ArrayList<Object> validationRules = ConfigUtil.lookupList(config, TAG_VALIDATE_PROJECT_NAME);
      if (validationRules == null || validationRules.isEmpty())
      {
         return null;
      }
      String regex = ConfigUtil.lookupString(validationRules, tag);
      if (regex != null)
      {
         return regex;
      }
      return null;
   }

   /**
    * Returns null both for a null regex and for one that fails to compile, the latter logged with
    * the syntax message. refreshConfig treats either null as a reason to install no rules.
    */
   private Pattern compilePattern(String regex)
   {
      Pattern pattern = null;
      try
      {
         if(regex != null){
            pattern = Pattern.compile(regex);   
         }
      }
      catch (PatternSyntaxException  e)
      {
         logger.log(
               new Status(IStatus.ERROR,"com.vmware.vide.project",
                     "Invalid regular expression : '"+regex+"'" +
                     e.getMessage()));
      }
      return pattern;
   }    

   /**
    * The tag list handed to the inherited config reader.
    */
   @Override
   public String[] getPropertyTypes() {
      return projwizard_types;
   }

   @Override
   public String[] getRequiredPropertyTypes() {
      return projwizard_required_types;
   }

   /**
    * The flag is only stored here; the wizard pages set and read it.
    */
   public boolean isWizardCreatedVIBfiles() {
      return is_wizard_create_vib;
   }

   public void setVIBfileCreationInWizard(boolean create) {
      is_wizard_create_vib = create;
   }

   public String getCurrentProjectName() {
      return current_project_name;
   }

   public void setCurrentProjectName(String name) {
      current_project_name = name;
   }

   /**
    * When the category title differs from the root title, both are shown, for example root
    * "Devkit" and category "Driver" give "Devkit (Driver)". When they are equal, only the root
    * title is returned.
    */
   public String getWizardTitle() {
      String roottitle = parent.getRootTitle();
      if (roottitle.equals(parent.getTitle()))
         return roottitle;
      else {
         return roottitle + " (" + parent.getTitle() + ")";
      }
   }

   public String getInitPath() {
      return getProperty(TAG_INITPATH, true);
   }

   public String getProjectPath() {
      return getProperty(TAG_PROJPATH, true);
   }

   public String getSourcePath() {
      return getProperty(TAG_SOURCEPATH, true);
   }

   /**
    * Returns an array of ids of the project natures described in the <code>project_nature</code> elements.
    * If there is none, an empty array is returned. The <code>project_nature</code> element may contain an ID or a list of IDs.
    */
   public String[] getProjectNature() {
      // The value is split on commas without trimming, so "a,b" gives ["a","b"] while "a, b" gives
      // ["a"," b"]. A missing property gives an empty array rather than null.
      String id = getProperty(TAG_PROJNATURE, true);
      if (id == null) {
         return new String[0];
      } if (id.contains(","))
         return id.split(",");
      else
         return new String[] { id };
   }

   public String getProjectFileExt() {
      return getProperty(TAG_PROJFILE_EXTENSION, false);
   }

   public String getProjectFileDirectory() {
      return getProperty(TAG_PROJFILE_DIRECTORY, false);
   }

   public String getProjectFileName() {
      return getProperty(TAG_PROJECT_FILE, false);
   }

   public String getProjectFileReqContent() {
      return getProperty(TAG_PROJFILE_REQCONTENT, false);
   }

   public String getProjectDestPath() {
      return getProperty(TAG_PROJECT_DESTPATH, true);
   }

   public String getDefaultBuildTarget() {
      return getProperty(TAG_DEFAULTBUILDTARGET, false);
   }

   /**
    * True when project_destpath is set to a non-empty value.
    */
   public boolean isProjectDestPathFixed() {
      String destpath = getProjectDestPath();
      if (!(destpath == null || destpath.isEmpty()))
         return true;
      else
         return false;
   }

   public String getFilePermissionText() {
      return getProperty(TAG_FILE_PERMISSION, true);
   }

   /**
    * Finds the candidate project file directly inside the given directory, or inside its
    * project_directory subdirectory. If a file is found and validators exist, all of them must
    * pass or null is returned. The props map passed in is modified by runValidators.
    */
   public File getProjectFile(File file,Map<String,String> props) {
      // search through the templates if a user already selects a directory.
      File projectFile = findMatchedFile(file, getProjectFileDirectory(), getProjectFileName(), getProjectFileExt(),
            getProjectFileReqContent());
      if (projectFile != null && validators!= null) {
         boolean validation = runValidators(file,props);
         if(validation == false){
            projectFile = null;
         }
      }
      return projectFile;
   }

   /**
    * With neither a name nor an extension to test, no file matches. Each test that is given must
    * pass, in the order name, extension, required content.
    */
   public boolean isFileMatched(File file, String filename, String ext, String reqcontent) {
      if ((filename == null || filename.isEmpty()) && (ext == null || ext.isEmpty()))
         return false;

      //the filename parameter can contain wildcard expression such as *.vdk, we need to detect
      //this with ".+" expression.
      if (!(filename == null || filename.isEmpty())) {
         // Turns a simple wildcard into a regex: "*.vdk" becomes ".+\.vdk", which matches "a.vdk"
         // but not ".vdk". Other regex characters in the name pass through unescaped. matches()
         // requires the whole file name to fit.
         String pattern = filename.replace(".", "\\.").replace("*", ".+");
         if (!file.getName().matches(pattern)) {
            return false;
         }
      }
      // The extension is compared without a dot and case-sensitively, so ext "vdk" matches "x.vdk"
      // but not "x.VDK".
      if (!(ext == null || ext.isEmpty())) {
         IPath filepath = new Path(file.toString());

         if (filepath.getFileExtension() == null || (!(filepath.getFileExtension().equals(ext))))
            return false;
      }
      // Plain substring search of the whole file content, not a regex.
      if (!(reqcontent == null || reqcontent.isEmpty())) {
         String content = Utils.getFileContent(file, true);
         if (content.indexOf(reqcontent) == -1)
            return false;
      }
      return true;
   }

   /**
    * Non-recursive search. Without fixedpath, it looks at the regular files directly in the
    * directory. With fixedpath, it looks only at the files directly inside the child directory of
    * that exact name. It returns the first match in listFiles order, which the JDK does not
    * guarantee, or null.
    */
   private File findMatchedFile(File directory, String fixedpath, String filename, String extension, String reqcontent) {
      File[] filelist = directory.listFiles();

      for (int i = 0; i < filelist.length; i++) {
         // Evaluated per entry, so with a fixedpath set, ordinary files in the top directory are
         // never tested.
         if (fixedpath == null || fixedpath.isEmpty()) {
            if (filelist[i].isFile() && isFileMatched(filelist[i], filename, extension, reqcontent))
               return filelist[i];
         } else {
            if (filelist[i].isDirectory() && fixedpath.equals(filelist[i].getName())) {
               File[] subfilelist = filelist[i].listFiles();
               for (int j = 0; j < subfilelist.length; j++) {
                  if (subfilelist[j].isFile() && isFileMatched(subfilelist[j], filename, extension, reqcontent))
                     return subfilelist[j];
               }
            }
         }
      }
      return null;
   }

   /**
    * The root path property is resolved with substitution against a property table built without a
    * project. Passing null keeps getPropertyValues from calling back into this method.
    */
   public String getDevkitProjectRootPath() {
      String root = getPropertyValue(ProjectProperty.getProjectRootPathPropertyID(), null);
      if (root != null) {
         root = Utils.replaceContent(root, getPropertyValues(null));
      }
      return root;
   }

   /**
    * Replaces every occurrence of "{{pattern}}". For example, message "Path {{dir}} missing" with
    * pattern "dir" and value "/tmp" becomes "Path /tmp missing". A null value leaves the message
    * unchanged.
    */
   public String getParsedMessage(String message, String pattern, String pattern_value) {
      String searchpattern = "{{" + pattern + "}}";
      if (message == null || message.isEmpty() || pattern_value == null) {
         return message;
      }

      if (message.indexOf(searchpattern) != -1) {
         return message.replace(searchpattern, pattern_value);
      } else {
         return message;
      }
   }

   /**
    * A new list on every call, with the parent's templates before this entry's own.
    * getProjectFileInTemplate depends on this order when it picks the first project-file template.
    */
   public List<Template> getTemplates() {
      List<Template> files = new ArrayList<Template>();
      //order matters
      files.addAll(parent.getTemplates());
      files.addAll(templates);
      return files;
   }

   /**
    * Builds the full property table on every call, including the project-derived entries when a
    * project is given.
    */
   public String getPropertyValue(String property, IProject project) {
      Hashtable<String, String> properties = getPropertyValues(project);
      if (properties.containsKey(property))
         return properties.get(property);
      else
         return null;
   }

   /**
    * Both arguments must be non-null or creation fails with an exception. The devkit's project
    * identity creates the project. This object is then stored in the project's session property,
    * after which extra natures and the build spec are applied, both from the project-less property
    * table.
    */
   public IProject createIProject(String projectname, String projectpath, IProgressMonitor monitor) throws Exception {
      if (projectname != null && projectpath != null) {
         IProject project = getDevkitInfo().getProjectIdentity().createIProject(projectname, projectpath,
               getPropertyValues(null), monitor);

         // save the projectdata in the session property. So it can be used later.
         project.setSessionProperty(new QualifiedName("com.vmware.vide.project", "projectdata"), this);
         //
         // Adding extra project natures.
         //
         setExtraNatures(project, getPropertyValues(null));
         configureBuilders(project, getPropertyValues(null));

         // The activity id is "project_id=" plus PROJECT_ID when that property is set. Otherwise
         // it is "project_id=NOID:[...]" around the encoded category titles. With neither, only an
         // error is logged and a null id is passed on.
         String id = getPropertyValue(PROP_PROJECT_ID, null);
         String subProgramId = null;
         if (id != null && !id.isEmpty()) {
            StringBuilder sb = new StringBuilder("project_id=");
            sb.append(id);
            subProgramId = sb.toString();
         } else {
            String titles = getTitles();
            if (titles != null) {
               id = encode(titles);
               if (id != null) {
                  StringBuilder sb = new StringBuilder("project_id=NOID:[");
                  sb.append(id);
                  sb.append(']');
                  subProgramId = sb.toString();
               }
            } else {
               logger.log(
                     new Status(IStatus.ERROR,"com.vmware.vide.project", "Project has no title."));
            }
         }
         HttpLogger.logActivity("devkits", this.getDevkitInfo().getId(), subProgramId);
         return project;
      } else {
         String DEFAULT = "Insufficient project information ";
         throw Utils.createProjectCreationException(DEFAULT, null);
      }

   }

   /**
    * Does nothing without a non-empty EXT_NATURES property. Otherwise the project's current
    * natures are kept except those listed, and the listed ones are appended in list order. A
    * listed nature unknown to the workspace is logged and left out, even if the project already
    * had it.
    */
   private void setExtraNatures(IProject project, Map<String, String> properties) throws CoreException {
      if (!properties.containsKey(PROP_EXT_NATURES)) {
         return;
      }
      // Whitespace around commas is dropped, so "a , b" gives ["a","b"]. An empty value splits to
      // [""], which the check below treats as no natures.
      String[] extNatures = properties.get(PROP_EXT_NATURES).split("\\s*,\\s*");
      if (extNatures.length <= 0 || extNatures[0].isEmpty()) {
         return;
      }
      List<String> natures = new ArrayList<String>();
      IProjectDescription desc = project.getDescription();
      for (String id : desc.getNatureIds()) {
         if (!findInArray(id, extNatures)) {
            natures.add(id);
         }
      }
      // Set of every nature id registered in the workspace, used to filter the requested ones.
      Set<String> existingNatures = new HashSet<String>();
      for (IProjectNatureDescriptor natureDesc : ResourcesPlugin.getWorkspace().getNatureDescriptors()) {
         existingNatures.add(natureDesc.getNatureId());
      }
      for (String n : extNatures) {
         if (existingNatures.contains(n)) {
            natures.add(n);
         } else {
            String msg = String.format("The project nature [%s] does not exist.", n);
            logger.log(
                  new Status(IStatus.WARNING,"com.vmware.vide.project", msg));
         }
      }
      // The whole nature list is replaced in one description update.
      desc.setNatureIds(natures.toArray(new String[natures.size()]));
      project.setDescription(desc, null);
   }

   private boolean findInArray(String s, String[] array) {
      for (String element : array) {
         if (element.equals(s)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Replaces the project's entire build spec with the commands from all builder groups in map
    * order, so builders the project identity set up are discarded. With no groups configured, the
    * spec is left untouched.
    */
   private void configureBuilders(IProject project, Map<String, String> properties) throws CoreException {
      if (builders.isEmpty()) {
         return;
      }
      List<ICommand> cmds = new ArrayList<ICommand>();
      IProjectDescription desc = project.getDescription();
      for (List<Builder> builds : builders.values()) {
         addBuildCommands(cmds, builds, desc);
      }
      desc.setBuildSpec(cmds.toArray(new ICommand[cmds.size()]));
      project.setDescription(desc, null);
   }

   /**
    * Resolves a named group through the parent category's lookup, then expands it with
    * addBuildCommands, so references inside that group are followed too.
    */
   private List<ICommand> getReferencedBuilders(String buildersName, IProjectDescription desc) {
      List<ICommand> cmds = new ArrayList<ICommand>();
      if (parent instanceof WizardCategory) {
         List<Builder> builds = parent.lookupBuilders(buildersName);
         addBuildCommands(cmds, builds, desc);
      }
      return cmds;
   }

   /**
    * References are expanded in place, keeping the configured order. A reference that resolves to
    * nothing is reported on standard error and contributes no command.
    */
   private void addBuildCommands(List<ICommand> cmds, List<Builder> builds, IProjectDescription desc) {
      for (Builder build : builds) {
         if (build.isReference()) {
            List<ICommand> refs = getReferencedBuilders(build.getReference(), desc);
            if (refs == null || refs.isEmpty()) {
               System.err.println(String.format(ERR_MISSING_BUILDER, build.getReference()));
            } else {
               cmds.addAll(refs);
            }
         } else {
            cmds.add(newCommand(build, desc));
         }
      }
   }

   /**
    * A builder without arguments gets a command with only its name set.
    */
   private ICommand newCommand(Builder b, IProjectDescription desc) {
      ICommand cmd = desc.newCommand();
      cmd.setBuilderName(b.getName());
      if (!b.hasArguments()) {
         return cmd;
      }
      // The single-entry argument maps are merged in order, so a repeated key keeps its last
      // value: [{a=1},{a=2}] gives a=2.
      Map<String, String> args = new HashMap<String, String>();
      for (Map<String, String> arg : b.getArguments()) {
         args.putAll(arg);
      }
      cmd.setArguments(args);
      return cmd;
   }

   /**
    * The invalid_project_path value is substituted against the project-less property table, then
    * split on commas. An unset value yields an empty array.
    */
   private String[] getInvalidProjectPath() {
      String pathstring = getProperty(TAG_INVALID_PROJECT_PATH, true);
      if (pathstring == null || pathstring.isEmpty())
         return new String[0];
      pathstring = Utils.replaceContent(pathstring, getPropertyValues(null));
      if (pathstring.indexOf(",") != -1) {
         return pathstring.split(",");
      } else {
         return new String[] { pathstring };
      }
   }

   /**
    * Null or empty paths are invalid. Otherwise the path is rejected only if it equals one of the
    * configured invalid paths after trimming both: with "/opt/a, /opt/b" configured, "/opt/b" is
    * rejected.
    */
   public boolean isValidProjectPath(String projpath) {
      if (projpath == null || projpath.isEmpty())
         return false;
      String[] invalidpaths = getInvalidProjectPath();
      if (invalidpaths.length > 0) {
         for (String path : invalidpaths) {
            // Trimming both sides lets entries written with spaces after commas still match.
            if (path.trim().equals(projpath.trim())) {
               return false;
            }
         }
         return true;
      }
      return true;
   }

   /**
    * Configures the project. The project has been created and opened. It runs the configurators,
    * configures the project, then sets the project natures and saves the project properties.
    * 
    * @param project the project that is opened
    * @param onFinish set to true if all configurations are applied.
    * @throws VIDEProjectException 
    */
   public void configureProject(IProject project, File projectfile, boolean onFinish, IProgressMonitor monitor) throws VIDEProjectException{
      if(project == null){
         throw Utils.createProjectCreationException("Insufficient project information ", null);
      }

      // A null monitor is replaced so the progress calls below need no null checks.
      if (monitor == null) {
         monitor = new NullProgressMonitor();
      }
      try {
         final String MONITOR_TASK = "Configure " + project.getName();
         monitor.beginTask(MONITOR_TASK, 100);

         // A fresh table for the configurators only. The project-file name and directory added
         // here are not seen by the later getPropertyValues calls.
         Map<String, String> projectInfo = getPropertyValues(project);
         if (projectfile != null) {
            projectInfo.put(PROP_PROJECT_INFO_FILE_NAME, projectfile.getName());
            projectInfo.put(PROP_PROJECT_INFO_FILE_LOCATION, projectfile.getParentFile().getAbsolutePath());
         }
         // Runs first so that configurator output lands in configuratorProperties before the
         // property tables below are built. The progress reported adds up to 80 of the 100 units
         // begun.
         runConfigurators(project, projectInfo, monitor);
         monitor.worked(10);
         //get the project nature info information.
         ProjectNatureInfo projectnatures[] = getDevkitInfo().getProjectNatureInfo(getProjectNature());
         monitor.worked(40);
         //configure the project. if unsuccessful, exception is thrown.
         getDevkitInfo().getProjectIdentity().configureProject(project, projectfile, projectnatures,
               getPropertyValues(project), onFinish, monitor);
         monitor.worked(30);
         //set the project nature for the project.
         getDevkitInfo().updateProjectNature(getProjectNature(), project, null);
         //the project properties need to be saved in the project file.
         getDevkitInfo().getProjectIdentity().putProjectProperties(project, getPropertyValues(project), true);
      } catch (Exception e) {
         // Any failure is wrapped in a project-creation exception, and the monitor is finished in
         // every case.
         throw Utils.createProjectCreationException("Failed to create the project ", e);
      } finally {
         monitor.done();
      }
   }

   /**
    * Returns null when there are no templates or no resulting project files. Every needed file is
    * copied, and one that fails to copy aborts with an exception, leaving earlier copies in place.
    * The file returned is the destination of the last needed file flagged as the project file.
    */
   public File createProjectDirectory(IProject project) throws VIDEProjectException {
      //get all the templates.
      List<Template> templs = getTemplates();
      if (templs == null || templs.isEmpty()) {
         return null;
      }

      List<ProjectFile> projectfiles = ProjectFile.getProjectFiles(project, templs, this);

      if (projectfiles == null || projectfiles.isEmpty()) {
         return null;
      }
      Map<String, String> properties = getPropertyValues(project);
      File projfile = null;
      for (int i = 0; i < projectfiles.size(); i++) {
         ProjectFile file = projectfiles.get(i);
         if (file.isFileNeeded(this, project)) {
            File destfile = file.copyFileToProjectDir(this, project, properties);
            if (destfile == null) {
               throw Utils.createProjectCreationException("Unable to create the file ", null);
            }
            // A later project-file entry replaces an earlier one.
            if (file.isProjectFile())
               projfile = destfile;
         }
      }
      return projfile;
   }

   /**
    * Parent options are added first and this entry's second, so an entry option replaces a parent
    * option with the same name.
    */
   public Hashtable<String, ProjectOption> getProjectOptions() {
      Hashtable<String, ProjectOption> opts = new Hashtable<String, ProjectOption>();
      //order matters
      if (parent != null) {
         opts.putAll(parent.getAllProjectOptions());
      }
      opts.putAll(options);
      return opts;
   }

   public Hashtable<String, ProjectOption> getOptions() {
      return options;
   }

   /**
    * Builds the hashtable used to store the properties information including the
    * global property, devkit system properties, project_property, options and user input
    * properties. Properties added later replace earlier ones with the same name.
    */
   public Hashtable<String, String> getPropertyValues(IProject project) {
      // Sources are added in a fixed order and later puts replace earlier ones: global info;
      // project-derived names or the current name; install path; devkit system properties; devkit
      // project properties; nature path properties; options; user inputs; configurator output;
      // default build target; and last, computed values for project properties still missing.
      Hashtable<String, String> properties = new Hashtable<String, String>();

      //get the global info
      properties.putAll(globalInfo);

      //get the project info only if project is specified.
      if (project != null) {
         // Empty or unresolvable values are skipped, so, for instance, a project outside the
         // devkit root gets no RELATIVE_PROJECT_PATH.
         for (int i = 0; i < project_property_types.length; i++) {
            String value = null;
            if (project_property_types[i].equals(PROP_PROJECT_NAME)) {
               value = project.getName();
            } else if (project_property_types[i].equals(PROP_ABSOLUTE_PROJECT_PATH)) {
               value = project.getLocation().toOSString();
            } else if (project_property_types[i].equals(PROP_RELATIVE_PROJECT_PATH)) {
               String devkitpath = getDevkitProjectRootPath();
               if (devkitpath != null && !devkitpath.isEmpty()) {
                  IPath ipath = new Path(devkitpath);
                  IPath path = project.getLocation();
                  // The kept path starts at the root's last segment. With root "/ws/devkit" (2
                  // segments) and location "/ws/devkit/proj/a", removing 1 leading segment gives
                  // "devkit/proj/a".
                  if (ipath.isPrefixOf(path))
                     value = path.removeFirstSegments(ipath.segmentCount() - 1).makeRelative().toOSString();
               }
            }
            if (value != null && !value.isEmpty())
               properties.put(project_property_types[i], value);
         }
      } else if (current_project_name != null && !current_project_name.isEmpty()) {
         properties.put(PROP_PROJECT_NAME, current_project_name);
      }
      // Resolution fails hard without an install location, because every table carries the
      // workbench path.
      Location loc = Platform.getInstallLocation();
      if (loc == null) {
         throw new IllegalStateException("Cannot get the Eclipse installed location.");
      }
      // The file part of the install URL, converted to OS form with any trailing separator
      // removed.
      String installedPath = new Path(loc.getURL().getFile()).removeTrailingSeparator().toOSString();
      properties.put(PROP_WORKBENCH_INSTALLED_PATH, installedPath);
      //get the systemproperty info.
      Map<String, String> systemprops = getDevkitInfo().getSystemProperties();
      // System properties with null or empty values are skipped, so they cannot blank out global
      // values.
      if (systemprops != null) {
         Iterator<String> it = systemprops.keySet().iterator();
         while (it.hasNext()) {
            String name = it.next();
            String value = systemprops.get(name);
            if (value != null && !value.isEmpty())
               properties.put(name, value);
         }
      }

      //get the project property that is ordered.
      LinkedHashMap<String, ProjectProperty> projectprops = getDevkitInfo().getOrderedProjectProperties(
            getProjectNature());
      if (projectprops != null) {
         Iterator<String> it = projectprops.keySet().iterator();
         while (it.hasNext()) {
            String name = it.next();
            String value = projectprops.get(name).getValue();
            if (value != null)
               properties.put(name, value);
         }
      }
      // Placed after the devkit project properties so nature-specific paths override them.
      for (Map.Entry<String, String> ent : projectNaturePathProperties.entrySet()) {
         properties.put(ent.getKey(), ent.getValue());
      }
      //get the options
      Hashtable<String, ProjectOption> opts = getProjectOptions();
      Iterator<String> it = opts.keySet().iterator();
      while (it.hasNext()) {
         String name = it.next();
         String value = opts.get(name).getValue();
         if (value != null)
            properties.put(name, value);
      }

      //get the user input that is ordered.
      LinkedHashMap<String, UserInput> inputs = getOrderedUserInputs();
      // Disabled inputs contribute nothing. An enabled input adds its own value when non-empty
      // and, if it has several values, each key of its value map, which may replace other entries.
      for(Map.Entry<String, UserInput> entry : inputs.entrySet()){
         UserInput input = entry.getValue();
         if (input.isUserInputEnabled()) {
             String value = input.getValue();
             if(value != null && !value.isEmpty())
                 properties.put(entry.getKey(), value);
             if (input.hasMultipleValues()) {
                 for (Map.Entry<String, String> e : input.getValues().entrySet())
                     properties.put(e.getKey(), e.getValue());
             }
         }
      }

      // Add properties defined by the project configurators
      if (configuratorProperties != null && !configuratorProperties.isEmpty()) {
         // Configurator output overrides options and user inputs with the same name.
         properties.putAll(configuratorProperties);
      }

      //add the default build target.
      String buildtarget = getDefaultBuildTarget();
      if (buildtarget != null && !buildtarget.isEmpty())
         properties.put(ProjectProperty.getDefaultBuildTargetPropertyID(), buildtarget);

      //ProjectPropertyInput needs to access the current properties
      //So must be processed last.
      if (projectprops != null) {
         // Project properties still missing after all other sources are computed here through an
         // accessor, so they can see everything gathered so far.
         Iterator<String> it1 = projectprops.keySet().iterator();
         while (it1.hasNext()) {
            String name = it1.next();
            if (!properties.containsKey(name)) {
               // The accessor exposes the live table, so a value computed in this loop is visible
               // to properties computed after it. Its project-file lookup also substitutes with
               // this table.
               IProjectDataAccessor accessor = new IProjectDataAccessor() {

                  @Override
                  public File getFirstFindProjectFile() {
                     return getProjectFileInTemplate(properties);
                  }

                  @Override
                  public Map<String, String> getCurrentProperties() {
                     return properties;
                  }

               };
               // A null result leaves the property absent.
               String value = projectprops.get(name).getValue(accessor);
               if (value != null)
                  properties.put(name, value);
            }
         }
         return properties;
      } else
         return properties;

   }

   /**
    * Return the first file with projectfile="true". We use
    * this file to get the project path.
    * @param properties
    * @return
    */
   private File getProjectFileInTemplate(Map<String, String> properties) {
      // Once a project file has been found it is reused for every later lookup.
      if (projectFile != null) {
         return projectFile;
      }
      // Carries over between templates. A template without its own source path reuses the previous
      // template's directory, or falls back to its base source path if none was set yet.
      File srcpathfile = null;
      for (Template t : getTemplates()) {
         String srcpath = replace(t.getSourcepath(), properties);
         String rootsrcpath;
         // Remote templates are skipped entirely.
         if (!t.isRemote()) {
            rootsrcpath = replace(t.getBaseSourcePath(), properties);
            if (srcpath != null) {
               if (srcpathfile == null || !srcpathfile.toString().equals(srcpath)) {
                  srcpathfile = new File(srcpath);
               }
            } else if (srcpathfile == null && rootsrcpath != null) {
               srcpathfile = new File(rootsrcpath);
            }
            // Only the first project-file template is examined. The loop breaks after it whether
            // or not a file matched.
            if (t.isProjectfile()) {
               File[] files = srcpathfile.listFiles();
               if (files != null) {
                  // Only the part before the first ";" is used. It is compiled as a full regex and
                  // tested against each file name in the directory with matches().
                  String[] patterns = t.getFile().split(";");
                  if (patterns != null && !patterns[0].isEmpty()) {
                     Pattern p = Pattern.compile(patterns[0]);
                     for (File f : files) {
                        if (p.matcher(f.getName()).matches()) {
                           projectFile = f;
                           return f;
                        }
                     }
                  }
               }
               // A missing project file is logged as a warning unless the template sets
               // ignore_no_src.
               if (!t.ignoreNoSrc()) {
                  ILog log = ProjectPlugin.getDefault().getLog();
                  String msg = String.format("Could not find the project file [%s].", t.getFile());
                  IStatus status = new Status(IStatus.WARNING, "com.vmware.vide.project", msg);
                  log.log(status);
               }
               break;
            }
         }
      }
      return null;
   }

   /**
    * Null-safe wrapper around Utils.replaceContent, since template paths may be unset.
    */
   private String replace(String contents, Map<String, String> properties) {
      if (contents == null) {
         return null;
      }
      return Utils.replaceContent(contents, properties);
   }

   /**
    * The value stays in this object and is added to every property table built afterwards.
    */
   public void setProjectNatureProperty(String name, String value) {
      projectNaturePathProperties.put(name, value);
   }

   /**
    * A found VIB data object is cached. When none is found, null is returned and the lookup is
    * repeated on the next call.
    */
   public VIBData getVIBData() {
      if (vibdata != null) {
         return vibdata;
      }
      String devkitid = null;
      Object pwizard = parent;
      // Climbs past all wizard categories to the wizard type that holds the devkit id.
      while (pwizard instanceof WizardCategory) {
         pwizard = ((WizardCategory) pwizard).getParent();
      }
      if (pwizard != null && pwizard instanceof AbstractWizardType) {
         devkitid = ((AbstractWizardType) pwizard).getDevkitId();
         if (devkitid != null) {
            ArrayList<VIBData> data = ProjectPlugin.getConfig().getVIBData(devkitid);
            if (data != null && data.size() > 0) {
               // Works on a clone of the first configured entry for this devkit, so the cached
               // object is kept separate from the list held by the plugin config.
               vibdata = data.get(0).clone();
            }
         }
      }
      return vibdata;
   }

   /**
    * Fails with a file-access exception when no VIB data exists for the devkit. Otherwise the VIB
    * files are written with the project's full property table.
    */
   public void createVIBFiles(IProject project) throws VIDEProjectException {
      VIBData vdata = getVIBData();
      if (vdata == null) {
         throw Utils.createFileAccessException("Insufficient project information ", null);
      }
      vdata.createVIBFiles(project, getPropertyValues(project));
   }

   /**
    * Same lookup and failure rule as createVIBFiles, but only saves the VIB data to the project.
    */
   public void saveVIBData(IProject project) throws VIDEProjectException {
      VIBData vdata = getVIBData();
      if (vdata == null) {
         throw Utils.createFileAccessException("Insufficient project information ", null);
      }
      vdata.saveVIBData(project);
   }

   /**
    * Exact, case-sensitive comparison against every workspace project name. A null name is never
    * found.
    */
   public static boolean isProjectInWorkspace(String projectName) {
      if (projectName == null) {
         return false;
      }
      IProject[] workspaceProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
      for (int i = 0; i < workspaceProjects.length; i++) {
         if (projectName.equals(workspaceProjects[i].getName())) {
            return true;
         }
      }
      return false;
   }

   /**
    * This entry's inputs come first in their own order. The parent's inputs follow, keyed by
    * option variable, and only when that key is not already taken, so an entry input shadows a
    * parent input of the same variable.
    */
   public LinkedHashMap<String, UserInput> getOrderedUserInputs() {
      // order matters
      LinkedHashMap<String, UserInput> inputs = new LinkedHashMap<String, UserInput>();
      inputs.putAll(orderedUserInputs);
      LinkedHashMap<String, UserInput> parentinputs = parent.getOrderedUserInputs();
      // Parent keys are the inputs' option variables, matching how the merged map is looked up by
      // key in getPropertyValues.
      for (UserInput input : parentinputs.values()) {
         if (!inputs.containsKey(input.getOptionVariable())) {
            inputs.put(input.getOptionVariable(), input);
         }
      }
      return inputs;
   }

   /**
    * Returns false if there is any one that is not successful.
    */
   public boolean addAdditionalProjectNatures(IProject project) {
      // Natures are added one at a time. A failure only clears the result and does not stop the
      // remaining natures.
      boolean result = true;
      if (additional_projnatures.size() > 0) {
         for (AdditionalProjectNature nature : additional_projnatures) {
            if (nature.isSatisfied(project)) {
               if (!getDevkitInfo().updateProjectNature(new String[] { nature.getProjectNatureID() }, project, null))
                  result = false;
            }
         }
         return result;
      }
      return result;
   }

   /**
    * Returns an empty list when the config has no additional natures. Entries without a nature id
    * are dropped.
    */
   private ArrayList<AdditionalProjectNature> getAdditionalProjectNatures(Object config) {
      ArrayList<AdditionalProjectNature> natures = new ArrayList<AdditionalProjectNature>();

      ArrayList<?> nodes = ConfigUtil.lookupList(config, TAG_ADDITONAL_PROJECTNATURE);
      if (nodes != null && nodes.size() != 0) {
         for (Object node : nodes) {
            String natureid = ConfigUtil.lookupString(node, TAG_PROJNATURE);
            String when = ConfigUtil.lookupString(node, TAG_WHEN);
            AdditionalProjectNature nature = new AdditionalProjectNature(natureid, when, node);
            // Only entries with a non-empty nature id are kept.
            if (nature.isValid())
               natures.add(nature);
         }
         return natures;
      }
      return natures;
   }

   /**
    * Inner, non-static class because its file condition uses the outer findMatchedFile. The when
    * value defaults to all conditions, and any value other than "anycondition" behaves as all
    * conditions.
    */
   public class AdditionalProjectNature {
      final String CONDITION_FILEFOUND = "filefound";
      //Attribute for the additional_projectnature. all conditions or any condition.
      //The default value is all conditions.
      final String WHEN_ALLCONDITION = "allcondition";
      final String WHEN_ANYCONDITION = "anycondition";
      /* The project nature id */
      private final String natureid;
      /* Keep track of the when action. */
      private final String when;
      ArrayList<Condition> conditions;

      public AdditionalProjectNature(String natureid, String when, Object config) {
         this.natureid = natureid;
         this.when = (when == null ? WHEN_ALLCONDITION : when);
         this.conditions = getConditions(config);
      }

      public boolean isValid() {
         if (natureid != null && !natureid.isEmpty())
            return true;

         return false;
      }

      public String getProjectNatureID() {
         return natureid;
      }

      /**
       * A nature with no conditions is always satisfied.
       */
      public boolean isSatisfied(IProject project) {
         if (conditions.size() == 0)
            return true;

         // The any rule stops at the first condition that holds, and the all rule stops at the
         // first that fails.
         if (when.equals(WHEN_ANYCONDITION)) {
            boolean result = false;
            for (Condition condition : conditions) {
               if (condition.isSatisfied(project)) {
                  result = true;
                  break;
               }
            }
            return result;
         } else {
            for (Condition condition : conditions) {
               if (!condition.isSatisfied(project))
                  return false;
            }
            return true;
         }

      }

      /**
       * Only filefound conditions are read. An entry without a file name is reported on standard
       * error and skipped, and missing content means no content test.
       */
      public ArrayList<Condition> getConditions(Object config) {
         ArrayList<Condition> conds = new ArrayList<Condition>();

         ArrayList<?> nodes = ConfigUtil.lookupList(config, TAG_CONDITION);
         if (nodes != null && nodes.size() != 0) {
            for (Object node : nodes) {
               // Several filefound entries inside one condition node each become a separate
               // condition.
               ArrayList<?> filefoundnodes = ConfigUtil.lookupList(node, TAG_FILEFOUND);
               if (filefoundnodes != null && filefoundnodes.size() > 0) {
                  for (Object filefoundnode : filefoundnodes) {
                     String filename = ConfigUtil.lookupString(filefoundnode, TAG_FILENAME);
                     String content = ConfigUtil.lookupString(filefoundnode, TAG_REQUIRED_CONTENT);
                     if (filename == null || filename.isEmpty()) {
                        String DEBUG = "no file information in the filefound tag";
                        System.err.println(DEBUG);
                    } else {
                        FileFoundCondition cond = new FileFoundCondition(filename, content);
                        conds.add(cond);
                     }
                  }
               }
            }
            return conds;
         }
         return conds;
      }

      /**
       * Base type for nature conditions, carrying a type label and a project test.
       */
      public abstract class Condition {
         public String conditiontype;

         public Condition(String type) {
            conditiontype = type;
         }

         public abstract boolean isSatisfied(IProject project);
      }

      /**
       * Holds when the project's top-level directory contains a regular file matching the name,
       * with the same wildcard rules as isFileMatched, and containing the required content if one
       * is given.
       */
      private class FileFoundCondition extends AdditionalProjectNature.Condition {
         private final String filename;
         private final String requiredcontent;

         public FileFoundCondition(String filename, String requiredcontent) {
            super(CONDITION_FILEFOUND);
            this.filename = filename;
            this.requiredcontent = requiredcontent;
         }

         @Override
         public boolean isSatisfied(IProject project) {
            // Subdirectories of the project location are not searched.
            File directory = project.getLocation().toFile();

            if (findMatchedFile(directory, null, filename, null, requiredcontent) != null)
               return true;

            return false;
         }
      }

   }

   /**
    * Parses every builders node into a list of Builder entries in config order. With named set,
    * groups without a name are rejected. Nodes without build children are skipped with a message.
    */
   public static Map<String, List<Builder>> getBuilders(Object config, boolean named) {
      Map<String, List<Builder>> builders = new LinkedHashMap<>();
      List<Object> nodes = ConfigUtil.lookupList(config, TAG_BUILDERS);
      if (nodes == null || nodes.size() <= 0) {
         return builders;
      }
      int nameCount = 0;
      for (Object n : nodes) {
         String buildersName = ConfigUtil.lookupString(n, TAG_BUILDERS_NAME);
         // Unnamed groups are still accepted when named is false; they get a generated key below.
         if (named && (buildersName == null || buildersName.isEmpty())) {
            System.err.println(ERR_BUILDER_UNNAMED);
            continue;
         }
         List<Object> buildNodes = ConfigUtil.lookupList(n, TAG_BUILD);
         if (buildNodes == null || buildNodes.isEmpty()) {
            System.err.println(ERR_NO_BUILD_NODE);
            continue;
         }
         List<Builder> builds = new ArrayList<>();
         for (Object b : buildNodes) {
            String name = ConfigUtil.lookupString(b, TAG_BUILD_NAME);
            String reference = ConfigUtil.lookupString(b, TAG_BUILD_REFERENCE);
            // Naming a builder and referencing a group in the same build node is a conflict, and
            // that node is skipped.
            if (name != null && reference != null) {
               System.err.println(String.format(ERR_CONFLICT_NODES, name, reference));
               continue;
            }
            if (name != null && !name.isEmpty()) {
               List<Map<String, String>> args = new ArrayList<>();
               List<Object> argNodes = ConfigUtil.lookupList(b, TAG_BUILD_ARG);
               if (argNodes != null && argNodes.size() > 0) {
                  for (Object argNode : argNodes) {
                     String key = ConfigUtil.lookupString(argNode, TAG_ARG_KEY);
                     String val = ConfigUtil.lookupString(argNode, TAG_ARG_VALUE);
                     // A bad argument is dropped but the builder itself is kept with its remaining
                     // arguments.
                     if (key == null || key.isEmpty() || val == null) {
                        System.err.println(String.format(ERR_BAD_ARG_KEY_VALUE, name));
                        continue;
                     }
                     Map<String, String> m = new HashMap<>();
                     m.put(key, val);
                     args.add(m);
                  }
               }
               builds.add(new Builder(name, args));
            } else if (reference != null && !reference.isEmpty()) {
               builds.add(new Builder(reference));
            } else {
               System.err.println(ERR_NO_NAME_NO_REFERENCE);
            }
            // The first build node of an unnamed group fixes its key, so a group gets one key such
            // as "Unnamed0" and the next unnamed group gets "Unnamed1".
            if (buildersName == null || buildersName.isEmpty()) {
               buildersName = "Unnamed" + nameCount;
               nameCount += 1;
            }
            // Re-put for every build node, but always with the same list, so the map ends up
            // holding the complete list for the group.
            builders.put(buildersName, builds);
         }
      }
      return builders;
   }

   /**
    * Configurators and validators share the command syntax and differ only in the enclosing tag.
    */
   public static List<ProjectCommand> getProjectConfigurators(Object config) {
      return getProjectCommands(config, TAG_PROJECT_CONFIGURATOR);
   }

   public static List<ProjectCommand> getProjectValidators(Object config) {
      return getProjectCommands(config, TAG_PROJECT_VALIDATOR);
   }

   /**
    * Returns null, not an empty list, when the tag is absent or no command node is found.
    * hasValidators and collectConfigurators both depend on that null.
    */
   private static List<ProjectCommand> getProjectCommands(Object config, String tag) {
      List<ProjectCommand> configs = null;
      List<Object> nodes = ConfigUtil.lookupList(config, tag);
      if (nodes != null && nodes.size() > 0) {
         List<Object> cmd_nodes = ConfigUtil.lookupList(nodes, TAG_COMMAND);
         for (Object cmd : cmd_nodes) {
            if (configs == null) {
               configs = new ArrayList<ProjectCommand>();
            }
            //For each <command> </command> block
            String command = null;
            List<String> args = new ArrayList<String>();
            // A command node is read as a list of single-key maps. Id entries name the command,
            // arg entries are collected in order, and other keys are ignored.
            for (Map<String, String> elem : (List<Map<String, String>>) cmd) {
               //For element in the command block.
               if (elem.containsKey(TAG_ID)) {
                  // The first id wins; later ones are logged and ignored.
                  if (command == null) {
                     command = elem.get(TAG_ID);
                  } else {
                     String msg = String.format("An extra " + TAG_ID
                           + " [%s] is specified in a command element. Ignoring the extra " + TAG_ID + ".",
                           elem.get(TAG_ID));
                     logger.log(
                           new Status(IStatus.ERROR,"com.vmware.vide.project", msg));
                  }
               } else if (elem.containsKey(TAG_ARG)) {
                  args.add(elem.get(TAG_ARG));
               }
            }
            // A command without an id is logged and dropped, while the list created for it stays.
            if (command == null) {
               logger.log(
                     new Status(IStatus.ERROR,"com.vmware.vide.project",
                           "No "+ TAG_ID + " is specified in a command element." ));
            } else {
               configs.add(new ProjectCommand(command, args));
            }
         }
      }
      return configs;
   }

   /**
    * Returns the <code>ProjectCommand</code>s collected up the hierarchy.
    */
   private List<ProjectCommand> collectConfigurators() {
      // Runs from the outermost ancestor inward: for root R, category C and this entry O, the
      // order is R, C, O.
      List<ProjectCommand> confs = new ArrayList<ProjectCommand>();

      Object c = parent;
      while (c != null) {
         if (c instanceof WizardCategory) {
            WizardCategory wc = (WizardCategory) c;
            List<ProjectCommand> configs = wc.getConfigurators();
            if (configs != null) {
               // Inserting at the front puts each higher ancestor's configurators before those
               // already collected.
               confs.addAll(0, wc.getConfigurators());
            }
         }
         // Every ancestor in the chain must be an AbstractContent. The walk ends when a parent is
         // null.
         c = ((AbstractContent) c).getParent();
      }

      if (configurators != null) {
         confs.addAll(configurators);
      }
      return confs;
   }

   /**
    * Runs every collected configurator in turn with the same property map. Output from one
    * configurator is not fed to the next, but all outputs are merged into configuratorProperties,
    * where later ones replace earlier keys.
    */
   private void runConfigurators(IProject project, Map<String, String> properties, IProgressMonitor monitor) {
      List<ProjectCommand> configurators = collectConfigurators();
      if (configurators.isEmpty()) {
         return;
      }
      SubMonitor progress = SubMonitor.convert(monitor, configurators.size());
      // One progress unit per configurator.
      for (ProjectCommand config : configurators) {
         ProjectCommandRunner runner = ProjectCommandRunner.createProjectCommandRunner(project, config, properties);
         runner.start();
         Map<String, String> configProperties = runner.getProjectCommandProperties();
         if (configProperties != null) {
            if (configuratorProperties == null) {
               configuratorProperties = new HashMap<String, String>();
            }
            // The map is created lazily and kept across calls until cleanConfiguratorProperties
            // empties it.
            configuratorProperties.putAll(configProperties);
         }
         progress.worked(1);
      }
   }

   /**
    * Empties configurator output so values from an earlier run stop appearing in later property
    * tables.
    */
   public void cleanConfiguratorProperties() {
      if (configuratorProperties != null) {
         configuratorProperties.clear();
      }
   }

   /**
    * True only when the command returned VALID set to text Boolean.parseBoolean reads as true,
    * such as "true" in any letter case.
    */
   private boolean isValidProjectDirectory(Map<String, String> properties) {
      if (properties != null && properties.containsKey(VALID_KEY) && Boolean.parseBoolean(properties.get(VALID_KEY))) {
         return true;
      }
      return false;
   }

   /**
    * Every validator gets the same map, now holding the candidate directory. The first one that
    * does not report VALID ends the check with false.
    */
   private boolean runValidators(File file, Map<String, String> properties) {
      //The file will be used to run external command.
      properties.put(IMPORT_PROJECT_DIR_KEY, file.getAbsolutePath());

      // Validator commands run without a project because none exists yet during import.
      for (ProjectCommand validator : validators) {
         ProjectCommandRunner runner = ProjectCommandRunner.createProjectCommandRunner(null, validator, properties);
         runner.start();
         Map<String, String> cmdProperties = runner.getProjectCommandProperties();
         //Do we have a valid project directory?
         if (!isValidProjectDirectory(cmdProperties))
            return false;
      }

      return true;
   }

   /**
    * Returns true if project validators are defined for this project data.
    */
   public boolean hasValidators() {
      // True whenever refreshConfig produced a validator list; such a list exists as soon as the
      // config had a command node.
      if (validators != null)
         return true;
      else
         return false;
   }

   /**
    * Joins the non-empty category titles from the outermost to the innermost with a form-feed
    * character, for example "A" and "B" give "A\fB". Returns null when no category has a title.
    */
   private String getTitles() {
      LinkedList<String> titleList = new LinkedList<>();
      Object o = getParent();
      while (o instanceof WizardCategory) {
         WizardCategory wizardCategory = (WizardCategory) o;
         String title = wizardCategory.getTitle();
         if (title != null && !title.isEmpty()) {
            titleList.addFirst(title);
         }
         o = wizardCategory.getParent();
      }

      if (titleList.isEmpty())
         return null;

      // Seeds the builder with the first title so the separator goes only between titles.
      StringBuilder sb = new StringBuilder(titleList.removeFirst());
      for (String title : titleList) {
         sb.append(TITLE_SEP);
         sb.append(title);
      }
      return sb.toString();
   }

   /**
    * UTF-8 bytes of the titles are deflated and then Base64-encoded, giving printable text for the
    * activity id. A failed charset lookup is logged and yields null.
    */
   private String encode(String str) {
      try {
         // Each deflate call fills at most the buffer, and the loop keeps calling until the stream
         // reports finished, so output larger than the buffer is still collected whole.
         byte[] data = str.getBytes("UTF-8");
         Deflater deflater = new Deflater();
         deflater.setInput(data);
         deflater.finish();
         // The output buffer is twice the input size, and deflate is called until the stream is
         // finished. The chunks are collected in order.
         byte[] out = new byte[data.length << 1];
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         while (!deflater.finished()) {
            int len = deflater.deflate(out);
            bos.write(out, 0, len);
         }
         // Releases the deflater's native resources once the output is complete.
         deflater.end();
         byte[] bytes = bos.toByteArray();
         return base64encode(bytes);
      } catch (UnsupportedEncodingException e) {
         logger.log(new Status(IStatus.ERROR,"com.vmware.vide.project", 
               "Failed to encode.", e));
         return null;
      }
   }

   /**
    * Base64 output bytes are all ASCII, so casting each to char rebuilds the encoded text
    * unchanged.
    */
   private String base64encode(byte[] bytes) {
      byte[] out = Base64.getEncoder().encode(bytes);
      StringBuilder sb = new StringBuilder();
      for (byte b : out) {
         sb.append((char) b);
      }
      return sb.toString();
   }

}
