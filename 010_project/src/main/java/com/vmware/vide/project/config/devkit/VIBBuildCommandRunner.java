/*
 * Prepares a project's VIB package descriptor files and opens the primary one in an editor; the
 * command string itself is only stored, not run. The target directory comes from the "path"
 * property, with "{{" placeholders filled from project properties. Missing descriptor files are
 * created either from the devkit's first VIBData entry, filled with defaults from project
 * properties, or by VIBFileManager from templates built out of "template-" properties. The command
 * and its debug, release and ExecutePath properties are then saved as project properties. Each of
 * the three checked failures shows an error dialog and returns CANCEL_STATUS rather than throwing.
 */
package com.vmware.vide.project.config.devkit;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.vib.UserInput;
import com.vmware.vide.project.config.vib.VIBData;
import com.vmware.vide.project.manager.ProjectManager;
import com.vmware.vide.project.utils.Utils;
import com.vmware.vide.project.vib.VIBFileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class VIBBuildCommandRunner extends AbstractCommandRunner {
   public final static String COMMAND_ID = "vibbuild";
   public final static String PROPERTY_PATH = "path";
   /**
    * Prefix of command properties passed to template generation with the prefix removed:
    * "template-name" becomes "name".
    */
   public final static String PROPERTY_TEMPLATE = "template-";

   /**
    * Command property keys whose values are saved as VIBBUILD_DEBUG_COMMAND and
    * VIBBUILD_RELEASE_COMMAND.
    */
   public final static String PROPERTY_DEBUG = "debug";
   public final static String PROPERTY_RELEASE = "release";

   
   private static final String MSG_TAG = "VIB Package Build";
   private static final String ERROR_INVALID_PATH = "Unable to access directory to create XML files for VIB package";
   private static final String ERROR_GEN_VIBFILE = "Fail to generate VIB related XML files";
   private static final String ERROR_NO_METADATAFILE = "Unable to access VIB related XML files";

   public VIBBuildCommandRunner() {
      super(COMMAND_ID);
   }
   
   @Override
   public IStatus execute(Shell shell, IProject project, String command, int sequence,
      Map<String, String> commandproperties, Map<String, String> envs, IProgressMonitor monitor) throws Exception {
      Path vibpath = getVIBPath(project, commandproperties);
      // getVIBPath yields null when "path" is absent or empty, so this also covers a missing
      // property.
      if (vibpath == null || !vibpath.toFile().exists() || !vibpath.toFile().isDirectory()) {
         Utils.openDialog(MSG_TAG, ERROR_INVALID_PATH, MessageDialog.ERROR, null);
         return Status.CANCEL_STATUS;
      }

      VIBFileManager vibmanager = new VIBFileManager();
      // Generation happens only when at least one expected VIB file is missing; otherwise the
      // existing files are used as they are.
      if (!vibmanager.allVIBFilesExists(project, vibpath)) {
         String devkitid = ProjectManager.getDevkitId(project);
         ArrayList<VIBData> data = ProjectPlugin.getConfig().getVIBData(devkitid);
         // The first configured VIBData entry is used only when it reports that it can build files
         // from user inputs; otherwise the template route runs.
         if (data != null && !data.isEmpty() && data.get(0).canCreateVIBFileFromUserInputs()) {
            // Defaults are filled into a clone rather than into the configured entry held by the
            // plugin config.
            VIBData vibdata = data.get(0).clone();
            LinkedHashMap<String,UserInput> inputs = vibdata.getUserInputs();
            Map<String, String> properties = ProjectManager.getAllProjectProperties(project);
            if (inputs != null) {
               for (UserInput ui : inputs.values()) {
                  ui.getDefaultValue(properties, true);
               }
            }
            // This branch does not take vibpath or report success, so the primary-file lookup
            // below is what catches a failed build.
            vibdata.createVIBFiles(project);
         } else if(!vibmanager.generateVIBFiles(project, vibpath, getTemplateProperties(project, commandproperties))) {
            Utils.openDialog(MSG_TAG, ERROR_GEN_VIBFILE, MessageDialog.ERROR, null);
            return Status.CANCEL_STATUS;
         }
      }

      // Looked up the same way whether the files already existed or were just generated.
      IFile metadata = vibmanager.getPrimaryVIBFile(project, vibpath);
      if (metadata == null) {
         Utils.openDialog(MSG_TAG, ERROR_NO_METADATAFILE, MessageDialog.ERROR, null);
         return Status.CANCEL_STATUS;
      }
      
      // The debug, release and directory keys below are written only when present in the command
      // properties, so this call leaves any earlier values of those keys in place when they are
      // absent.
      ProjectManager.putProjectProperty(project, "VIBBUILD_COMMAND", command, false);
      if (commandproperties.containsKey(PROPERTY_DEBUG)) {
         ProjectManager.putProjectProperty(project, 
            "VIBBUILD_DEBUG_COMMAND", commandproperties.get(PROPERTY_DEBUG), false);
      }
      if (commandproperties.containsKey(PROPERTY_RELEASE)) {
         ProjectManager.putProjectProperty(project,
            "VIBBUILD_RELEASE_COMMAND", commandproperties.get(PROPERTY_RELEASE), false);
      }
      if (commandproperties.containsKey("ExecutePath")) {
         ProjectManager.putProjectProperty(project, 
            "VIBBUILD_DIRECTORY", commandproperties.get("ExecutePath"), false);
      }
      // The editor opens asynchronously on the UI thread, so OK_STATUS can be returned before it
      // appears.
      openFileInEditor(shell, metadata, project, new NullProgressMonitor());
      return Status.OK_STATUS;
   }

   @Override
   public boolean isBlock() {
      return true;
   }
   
   private Path getVIBPath(IProject project, Map<String, String> properties) {
      String vibpathstr = getPropertyValue(PROPERTY_PATH, project, properties);
      return (vibpathstr == null || vibpathstr.isEmpty())? null:new Path(vibpathstr);
   }
   /**
    * Example: {"template-name": "foo", "template-": "x", "path": "/a"} gives {"name": "foo"}; a
    * bare "template-" is skipped because its key is empty.
    */
   private Map<String, String> getTemplateProperties(IProject project, Map<String, String> properties) {
      Map<String, String> templateproperties = new HashMap<String, String>();
      String key = null;
      for (String property : properties.keySet()) {
         if (property.startsWith(PROPERTY_TEMPLATE)) {
            key = property.substring(PROPERTY_TEMPLATE.length());
            if (key != null && !key.isEmpty()) {
               templateproperties.put(key, properties.get(property));
            }
         }
      }
      return templateproperties;
   }

   /**
    * Returns null when the key is absent; a value containing "{{" is filled from project
    * properties plus PROJECT_LOC before it is returned.
    */
   private String getPropertyValue(String key, IProject project, Map<String, String> properties) {
      if (!properties.containsKey(key)) {
         return null;
      }

      String value = properties.get(key);
      if (value.contains("{{")) {
         value = Utils.replaceContent(value, getProjectProperties(project));
      }
      return value;
   }
   
   /**
    * asyncExec posts the editor opening to the display's UI thread; an exception there is printed
    * and does not reach execute.
    */
   private static void openFileInEditor(Shell shell, final IFile file, IProject project, IProgressMonitor monitor) {
      monitor.worked(1);
      monitor.setTaskName("Opening VIB files...");
      shell.getDisplay().asyncExec(new Runnable() {
         @Override
         public void run() {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            try {
               IDE.openEditor(page, file, true);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
      monitor.done();
   }
   
   private static Map<String, String> getProjectProperties(IProject project) {
      Map<String, String> properties = ProjectManager.getAllProjectProperties(project);
      // PROJECT_LOC is added in the operating system's path format so that "{{" placeholders in
      // the path property can refer to the project location.
      properties.put("PROJECT_LOC", project.getLocation().toOSString());
      return properties;
   }
}
