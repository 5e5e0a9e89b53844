/*
 * A wizard page that collects a new project's name, its location, whether to generate VIB xml
 * files, and any file or directory paths that the project natures ask for. Key checks and modify
 * listeners re-run isProjectInfoComplete, which drives page completion. createControl must run
 * before setProjectData, because setProjectData writes into the widgets it builds; setProjectData
 * then fills the location, sets the VIB checkbox and rebuilds the nature-path fields.
 * createProject runs a WorkspaceModifyOperation in the wizard container that creates, configures
 * and refreshes the project, and saves the entered nature paths only when that succeeds.
 */
package com.vmware.vide.project.wizard.newwizard;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.devkit.ProjectNatureInfo;
import com.vmware.vide.project.config.devkit.ProjectNaturePath;
import com.vmware.vide.project.config.wizard.project.ProjectData;
import com.vmware.vide.project.manager.ProjectManager;
import com.vmware.vide.project.utils.Utils;
import com.vmware.vide.project.utils.VIDEProjectException;
import com.vmware.vide.project.wizard.ui.DevkitProjectWizardPage;

import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Page state is kept in the widgets plus a few flags; projectdata is set from outside and is read
 * by nearly every listener and check.
 */
public class ProjectInfoPage extends DevkitProjectWizardPage {
   // Page message
   private static final String MSG_PAGENAME = "Create Projects ";
   private static final String MSG_PROJLOC_CHECK = "Use default location";
   private static final String MSG_PROJECT_NAME  = "Project name:";
   private static final String MSG_LOCATION      = "Location:";
   private static final String MSG_BROWSE        = "Browse...";
   private static final String MSG_CREATE_VIB    = "Create default xml files for VIB package";
   private static final String MSG_PROBLEM       = "Creation problems";
   private static final String MSG_CREATE_PROJECT= "Creating projects";
   private static final String MSG_PROJECT_IN_WORKSPACE = "The project cannot be created because it already exists in the workspace";

   /**
    * DESC_* strings are page descriptions or name-check results; validateProjectName returns them,
    * and isProjectInfoComplete compares the result against DESC_NAME_IS_VALID.
    */
   private static final String DESC_INIT         = "Specify project information";
   private static final String DESC_MISSING_PROJDIR
                                                 = "Project location directory must be specified";
   private static final String DESC_MISSING_PROJNAME
                                                 = "Project name must be specified";
   private static final String DESC_NAME_TOO_SHORT
                                                 = "Project name must be at least two characters";
   private static final String DESC_NAME_HAS_INVALID_CHARACTER
                                                 = "Project name must consist only of lower case letters, digits, minus sign and periods.";
   private static final String DESC_NAME_IS_VALID
                                                 = "Project name is valid";

   private static final String WARNING_SYMLINK_SUPPORTED
                                                 = "A symbolic link will be created for the project";
   /**
    * Used as a prefix only; projectrootpath is appended wherever it is shown.
    */
   private static final String WARNING_SYMLINK_NOTSUPPORTED
                                                 = "The project directory should be under ";

   private static final ImageDescriptor IMG_VMWARE =
      ProjectPlugin.imageDescriptorFromPlugin("com.vmware.vide.project",
                                              "resources/images/vmware.png");
   /**
    * Prefixed with "com.vmware.vide.project.help." when it is bound to the page control in
    * createControl.
    */
   private static final String CONTEXT_HELP_CONTENTS_ID = "context-newwizard-project-info";
   /**
    * setData key under which each nature-path Text keeps its ProjectNaturePath; validation and
    * saving read it back from the Text.
    */
   private static final String KEY_PROJECT_NATURE_PATH = "project_nature_path";
   /**
    * The %s is filled with the path's title.
    */
   private static final String ERR_MISSING_PROJECT_NATURE_PATH = "Specified path for [%s] does not exist.";

   // Page UI
   private Text projpathtext;
   private Text projnametext;
   /**
    * Read-only multi-line note; isProjectInfoComplete shows it only while the location lies
    * outside projectrootpath.
    */
   private Text projpathwarning;
   private Label projpathtitlelabel;
   private Button projpathloccheck;
   private Button projpathbutton;
   private Button checkvib;

   // Customized extensions
   private ProjectData projectdata;
   private Group projectlocgroup;

   // Wizard properties
   private String projectrootpath;
   /**
    * True when projectdata has at least one ordered user input, meaning a later page has something
    * to ask.
    */
   private boolean is_project_inputs_available;
   /**
    * True when projectdata has VIB data with user inputs and the "create_vibxml" property is not
    * "notsupport".
    */
   private boolean is_vib_available;

   // shall it create symbolic link if project location is not under devkit root 
   // folder?
   private final boolean is_symlink_supported = false;

   /**
    * One Text per nature path, all sharing one parent composite; null while no nature-path group
    * exists.
    */
   private List<Text> pathTexts;

   /**
    * Root composite of the page; the nature-path group is added to it later by setProjectData.
    */
   private Composite workArea;

   /**
    * Uses MSG_PAGENAME as both page name and title, with the plugin's image.
    */
   protected ProjectInfoPage() {
      this(MSG_PAGENAME, MSG_PAGENAME, IMG_VMWARE);
   }

   public ProjectInfoPage(String pageName, String title,
      ImageDescriptor titleImage) {
      super(pageName, title, titleImage);
   }

   /**
    * Ignores null and data equal to the current data; otherwise re-applies everything. Widgets
    * must already exist, since the location text, location group and VIB checkbox are written
    * here.
    */
   public void setProjectData(ProjectData data) {
      if (data != null && (projectdata == null || !projectdata.equals(data))) {
         projectdata     = data;
         projectrootpath = projectdata.getDevkitProjectRootPath();
         setTitle(projectdata.getWizardTitle());

         is_project_inputs_available = projectdata.getOrderedUserInputs().size() > 0;
         // A fixed destination is expanded with the project's property values and locked, so the
         // user cannot change the location.
         if (projectdata.isProjectDestPathFixed()) {
            String projectDest = Utils.replaceContent(data.getProjectDestPath(),
                                         data.getPropertyValues(null));
            projpathtext.setText(projectDest);
            projectlocgroup.setEnabled(false);
            projpathloccheck.setEnabled(false);
         } else {
            // The initial path may be null, in which case the location text is left empty.
            String projectDest = data.getInitPath();
            if (projectDest != null) {
               projectDest = Utils.replaceContent(projectDest,
                                   data.getPropertyValues(null));
            }
            projpathtext.setText(projectDest == null ? "" : projectDest);
            projectlocgroup.setEnabled(true);
            projpathloccheck.setEnabled(true);
         }

         // The "create_vibxml" property tunes the checkbox: "notsupport" hides it, and
         // "support-check" makes it checked at the start.
         String supportVIB = projectdata.getProperty("create_vibxml",
                                                     true);
         is_vib_available = (projectdata.getVIBData() != null &&
                             projectdata.getVIBData().getUserInputs().size() > 0);
         if (supportVIB != null) {
            is_vib_available = is_vib_available &&
                               !supportVIB.equals("notsupport");
         }

         checkvib.setVisible(is_vib_available);
         if (is_vib_available &&
             (supportVIB != null) &&
             supportVIB.equals("support-check")) {
            checkvib.setSelection(true);
            // Firing the selection listener by hand pushes the checked state into projectdata and
            // refreshes the wizard buttons, as a user click would.
            checkvib.notifyListeners(SWT.Selection, new Event());
         }

         // Records the checkbox state for this data whether or not it was changed above.
         projectdata.setVIBfileCreationInWizard(checkvib.getSelection());

         // The first Text's parent is the whole nature-path composite, so disposing it removes
         // every label, field and Browse button of the previous data.
         if (pathTexts != null && !pathTexts.isEmpty()) {
            pathTexts.get(0).getParent().dispose();
         }
         // Reset so that validation and saving skip nature paths when the new data has none.
         pathTexts = null;
         if (haveProjectNaturePaths(data)) {
            createProjectNaturePathsGroup();
         }
      }
   }

   /**
    * Returns true as soon as any nature info for the data's natures has a non-empty path list.
    */
   private boolean haveProjectNaturePaths(ProjectData data) {
      String[] natures = data.getProjectNature();
      ProjectNatureInfo[] pnis = data.getDevkitInfo().getProjectNatureInfo(natures);
      for (ProjectNatureInfo pni : pnis) {
         if (!pni.getProjectNaturePaths().isEmpty()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Next is allowed only when the base page allows it and a later page has work: user inputs, or
    * VIB creation both available and chosen. For example, with no user inputs and the VIB box
    * unchecked, this returns false.
    */
   @Override
   public boolean canFlipToNextPage() {
      if (super.canFlipToNextPage()) {
         if (is_project_inputs_available ||
             (is_vib_available && projectdata.isWizardCreatedVIBfiles())) {
            return true;
         }
      }
      return false;
   }

   public ProjectData getProjectData() {
      return projectdata;
   }

   public String getProjectName() {
      return this.projnametext.getText();
   }

   /**
    * Builds location + separator + name; for example "/work" and "foo" give "/work/foo". The name
    * is not checked here, so an empty name yields the bare location.
    */
   public IPath getProjectPath() {
      String pname = projnametext.getText();
      String ppath = projpathtext.getText();
      if (pname == null || ppath == null) {
         return null;
      }

      IPath path = new Path(projpathtext.getText());
      return path.addTrailingSeparator().append(pname);
   }

   /**
    * Adds DRIVER_NAME equal to the project name only when the name is non-empty and the property
    * values lack that key; for example the name "mydrv" adds DRIVER_NAME=mydrv. An existing
    * DRIVER_NAME is kept.
    */
   public Map<String, String> getAllProperties() {
      String[] properties_for_projectname = {
         "DRIVER_NAME"
      };
      Map<String, String> properties =
         projectdata.getPropertyValues(null);
      if (getProjectName().isEmpty() == false &&
          properties.containsKey("DRIVER_NAME") == false) {
         for (String property : properties_for_projectname) {
            properties.put(property, getProjectName());
         }
         return properties;
      }
      return properties;
   }

   /**
    * Returns true only when the operation ran with no error and was not cancelled. The user may be
    * asked up to two overwrite questions before anything is written.
    */
   public boolean createProject() {
      final String name = projnametext.getText();
      final IPath path = getProjectPath();
      final boolean createvib = checkvib.getSelection();

      if (name == null || path == null) {
         Utils.openDialog(Utils.createNewWizardException(
                  "Insufficient project information ", null));
         return false;
      }

      // An existing .project file means that folder holds a project whose settings would be
      // replaced; answering No cancels creation.
      if (path.append(".project").toFile().exists()) {
         MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
         messageBox.setMessage("A project exists in the specified project path," +
                  " Existing project settings will be overridden." +
                  " Do you want to overwrite it?");
         messageBox.setText("The existing project will be overridden");
         if (messageBox.open() != SWT.YES) {
            return false;
         }
      }

      // Also reached after the .project question, since a folder holding .project is never empty,
      // so that case shows both prompts.
      if (path.toFile().isDirectory() && path.toFile().listFiles().length > 0) {
         MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
         messageBox.setMessage("Files exist in the specified project path," +
            " all files will be overridden. Do you want to overwrite it?");
         messageBox.setText("The existing directory and files will " +
            "be overridden");
         if (messageBox.open() != SWT.YES) {
            return false;
         }
      }

      // execute runs in an anonymous class that cannot assign outer locals, so a one-element array
      // carries the failure flag back out.
      final boolean[] failed = { false };
      WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
         protected void execute(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException {
            try {
               // The 100 units are split 20/30/50 among creating, configuring and refreshing or
               // opening the project.
               monitor.beginTask(MSG_CREATE_PROJECT, 100);
               if (name.isEmpty() == false && path != null) {
                  // A failed mkdirs only shows a dialog; the exists check below then skips project
                  // creation.
                  if (path.toFile().exists() == false &&
                      path.toFile().mkdirs() == false) {
                     Utils.openDialog(Utils.createNewWizardException(
                              "Unable to create the directory " +
                              path.toString(), null));
                  }
                  if (path.toFile().exists()) {
                     String errormessage = null;
                     // A null project takes the else branch, which reports the failure in a
                     // dialog.
                     IProject project = projectdata.createIProject(name,
                        path.toString(), new SubProgressMonitor(monitor, 20));
                     if (project != null) {
                        // The File returned here is passed to configureProject together with the
                        // project.
                        File projfile = projectdata
                           .createProjectDirectory(project);
                        projectdata.configureProject(project, projfile, true,
                           new SubProgressMonitor(monitor, 30));
                        if (createvib) {
                           projectdata.createVIBFiles(project);
                           projectdata.saveVIBData(project);
                        }
                        // Tags the project as newly created rather than imported through other
                        // paths.
                        ProjectManager
                           .putProjectProperty(project,
                                      "PROJECT_CREATION_TYPE",
                                      "new", false);
                        // An open project is refreshed so the files written above show up in the
                        // workspace; a closed one is opened with a background refresh instead.
                        if (project.isOpen()) {
                           project.refreshLocal(IResource.DEPTH_INFINITE,
                              new SubProgressMonitor(monitor, 50));
                        } else {
                           project.open(IResource.BACKGROUND_REFRESH,
                              new SubProgressMonitor(monitor, 50));
                        }
                     } else {
                        errormessage = "Failed to create the project ";
                     }

                     if (errormessage != null) {
                        Utils.openDialog(Utils.createNewWizardException(
                                 errormessage, null));
                     }
                  }
               }
            } catch (Exception e) {
               failed[0] = true;
               if (e instanceof VIDEProjectException) {
                  Utils.openDialog((VIDEProjectException) e);
               } else {
                  Utils.openDialog(Utils.createNewWizardException(
                           "Failed to create the project ", e));
               }
            } finally {
               // Configurator properties are cleared on every path, success or failure.
               projectdata.cleanConfiguratorProperties();
               monitor.done();
            }
         }
      };

      try {
         // Runs forked and cancellable. Cancellation returns false. An InvocationTargetException
         // shows the CoreException's own status, or else an ERROR status with code 1 that wraps
         // the cause.
         getContainer().run(true, true, op);
      } catch (InterruptedException e) {
         return false;
      } catch (InvocationTargetException e) {
         // handle exception
         Throwable t = e.getTargetException();
         IStatus status;
         if (t instanceof CoreException) {
            status = ((CoreException) t).getStatus();
         } else {
            status = new Status(IStatus.ERROR, "com.vmware.vide.project",
               1, MSG_PROBLEM, t);
         }
         ErrorDialog.openError(getShell(), MSG_PROBLEM, null, status);
         return false;
      }

      if (failed[0]) {
         return false;
      }

      // Reached only on success, so the paths just entered become each nature path's initial path.
      saveProjectNaturePaths();

      return true;
   }

   /**
    * Builds the name, location and VIB sections in that order. The first completeness check fails
    * at once on the empty name, before projectdata is touched.
    */
   @Override
   public void createControl(Composite parent) {
      workArea = new Composite(parent, SWT.NONE);
      setControl(workArea);

      workArea.setLayout(new GridLayout());
      workArea.setLayoutData(new GridData(GridData.FILL_BOTH));
      createProjectNameGroup(workArea);
      createProjectLocGroup(workArea);
      createVIBGroup(workArea);

      setPageComplete(isProjectInfoComplete());

      PlatformUI.getWorkbench().getHelpSystem()
         .setHelp(getControl(), "com.vmware.vide.project.help." + CONTEXT_HELP_CONTENTS_ID);
   }

   protected void createProjectNameGroup(Composite parent) {
      // project specification group
      Composite projectnamegroup = new Composite(parent, SWT.NONE);
      projectnamegroup.setLayout(new GridLayout(2, false));
      projectnamegroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      projectnamegroup.setFont(parent.getFont());

      // new project label
      Label label = new Label(projectnamegroup, SWT.NONE);
      label.setText(MSG_PROJECT_NAME);
      label.setLayoutData(new GridData());

      // new project name entry field
      projnametext = new Text(projectnamegroup, SWT.SINGLE | SWT.BORDER);
      projnametext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // Keeps projectdata's current name in step with the field, then re-runs validation.
      projnametext.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent e) {
            if (projectdata != null) {
               projectdata.setCurrentProjectName(projnametext.getText());
            }
            setPageComplete(isProjectInfoComplete());
         }
      });
      // Runs before the text changes: e.text is the inserted text, and e.start to e.end is the
      // replaced range. Insertions with a bad character are refused with a beep, while deletions
      // are always allowed and only set messages.
      projnametext.addVerifyListener(new VerifyListener() {
         public void verifyText (VerifyEvent e) {
            char k = e.character;
            // A backspace or delete with an empty range removes one character, so len becomes 1.
            // For example, deleting one character from "ab" leaves 1 character, so the too-short
            // warning is shown.
            if (k == SWT.BS || k == SWT.DEL) {
               int len = e.end - e.start;
               if (len == 0) {
                  len = 1;
               }
               clearErrorMessage();
               if (projnametext.getText().length() - len  < 2) {
                  setMessage(DESC_NAME_TOO_SHORT, IMessageProvider.WARNING);
               }
               // When deleting from the start, the new first character is the one at index len;
               // for "abc" with one character removed, 'b' is checked.
               if (e.start == 0) {
                  String text = projnametext.getText();
                  if (text.length() > len) {
                     char c = projnametext.getText().charAt(len);
                     if (isStartLetter(c) == false) {
                        setErrorMessage("Cannot start with '" + c + "'");
                     }
                  }
               }
               e.doit = true;
            } else {
               // A single bad character rejects the whole insertion, such as a paste.
               char [] inputs = e.text.toCharArray();
               for (int i = 0; i < inputs.length; i ++) {
                  char c = inputs[i];
                  if (isValidLetter(c) == false) {
                     setErrorMessage("Invalid character '" +
                        c + "' has been typed");
                     Toolkit.getDefaultToolkit().beep();
                     e.doit = false;
                     return;
                  }
                  boolean invalidStart = false;
                  // Only the first inserted character is checked as a start character, and only
                  // when it lands at position 0.
                  if (i == 0 && e.start == 0 && isStartLetter(c) == false) {
                     invalidStart = true;
                  }
                  // When inserting elsewhere, the existing first character must still be a valid
                  // start character, and the message then names it. For example, with text "-a",
                  // typing 'b' at the end is refused with "Cannot start with '-'".
                  if (e.start != 0 && isStartLetter(projnametext.getText()
                     .charAt(0)) == false) {
                     c = projnametext.getText().charAt(0);
                     invalidStart = true;
                  }
                  if (invalidStart) {
                     setErrorMessage("Cannot start with '" + c + "'");
                     Toolkit.getDefaultToolkit().beep();
                     e.doit = false;
                     return;
                  }

               }
               clearErrorMessage();
               clearWarningMessage();
               // The inserted length is added to the current length; a selection being replaced is
               // not subtracted.
               if (projnametext.getText().length() + inputs.length < 2) {
                  setMessage(DESC_NAME_TOO_SHORT, IMessageProvider.WARNING);
               }
               e.doit = true;
            }
         }

         // Projectdata's valid-letters pattern is used when rules exist and the pattern is set; a
         // character that does not match is then rejected. Without that pattern, start characters
         // plus '_' and '-' are allowed.
         private boolean isValidLetter(char c) {
            if (projectdata.isValidationRulesExist() &&
                projectdata.getValidLetters() != null) {
               String str = String.valueOf(c);
               if (projectdata.getValidLetters().matcher(str).matches()) {
                  return true;
               }
            } else if (isStartLetter(c) ||
                       c == '_' ||
                       c == '-') {
               return true;
            }

            return false;
         }

         // Default start characters are lowercase a to z and digits 0 to 9, used when no start
         // pattern is configured.
         private boolean isStartLetter(char c) {
            if (projectdata.isValidationRulesExist() &&
                projectdata.getValidStartLetters() != null) {
               String str = String.valueOf(c);
               if (projectdata.getValidStartLetters().matcher(str).
                   matches()) {
                  return true;
               }
            } else if (c >= 'a' && c <= 'z' ||
                       c >= '0' && c <= '9') {
               return true;
            }

            return false;
         }
      });
   }

   /**
    * A 3-column grid of label, text and Browse button; the checkbox and the warning span all three
    * columns.
    */
   protected void createProjectLocGroup(Composite parent) {
      // project location group
      projectlocgroup = new Group(parent, SWT.NONE);
      projectlocgroup.setLayout(new GridLayout(3, false));
      projectlocgroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      projectlocgroup.setFont(parent.getFont());
      projectlocgroup.setText("Project Location");

      // select default project location
      projpathloccheck = new Button(projectlocgroup, SWT.CHECK);
      projpathloccheck.setText(MSG_PROJLOC_CHECK);
      GridData gridData = new GridData();
      gridData.horizontalSpan = 3;
      projpathloccheck.setLayoutData(gridData);
      projpathloccheck.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            // Checking the box restores the expanded initial path and locks manual entry;
            // unchecking only unlocks the fields and keeps the current text.
            if (projpathloccheck.getSelection()) { // check it
               String initPath = projectdata.getInitPath();
               projpathtext.setText(initPath == null ? "" :
                  Utils.replaceContent(initPath, projectdata.getPropertyValues(null)));
               projpathtitlelabel.setEnabled(false);
               projpathtext.setEnabled(false);
               projpathbutton.setEnabled(false);
            } else {
               projpathtitlelabel.setEnabled(true);
               projpathtext.setEnabled(true);
               projpathbutton.setEnabled(true);
               projpathwarning.setEnabled(true);
            }
         }
      });


      // location label
      projpathtitlelabel = new Label(projectlocgroup, SWT.NONE);
      projpathtitlelabel.setText(MSG_LOCATION);
      projpathtitlelabel.setLayoutData(new GridData());

      // location path input field
      projpathtext = new Text(projectlocgroup, SWT.SINGLE | SWT.BORDER);
      projpathtext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      projpathtext.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent e) {
            setPageComplete(isProjectInfoComplete());
         }
      });

      // location path button
      projpathbutton = new Button(projectlocgroup, SWT.PUSH);
      projpathbutton.setText(MSG_BROWSE);
      projpathbutton.setLayoutData(new GridData());
      projpathbutton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            DirectoryDialog dirDialog = new DirectoryDialog(getShell(), SWT.OPEN);
            dirDialog.setFilterPath(projpathtext.getText());
            String path = dirDialog.open();
            if (path != null) {
               projpathtext.setText(path);
            }
         }
      });

      // location path warning
      projpathwarning = new Text(projectlocgroup, SWT.READ_ONLY | SWT.MULTI);
      gridData = new GridData();
      gridData.horizontalSpan = 3;
      gridData.grabExcessHorizontalSpace = true;
      projpathwarning.setLayoutData(gridData);
      // The warning text is set once, from projectrootpath as it stands when the controls are
      // built, and wrapped at 80 columns by toMultiLine.
      if (is_symlink_supported) {
         projpathwarning.setText(toMultiLine(WARNING_SYMLINK_SUPPORTED, 0));
      } else if (projectrootpath != null) {
         projpathwarning.setText(toMultiLine(WARNING_SYMLINK_NOTSUPPORTED +
                                             projectrootpath,
                                             0));
      }

      // The page starts on the default location with manual entry disabled; setProjectData later
      // fills in the path.
      projpathloccheck.setSelection(true);
      projpathtitlelabel.setEnabled(false);
      projpathtext.setEnabled(false);
      projpathbutton.setEnabled(false);
      projpathwarning.setVisible(false);
   }

   protected void createVIBGroup (Composite parent) {
      Composite vibgroup = new Composite(parent, SWT.NULL);
      vibgroup.setLayout(new GridLayout(2, false));
      vibgroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      vibgroup.setFont(parent.getFont());

      checkvib = new Button(vibgroup, SWT.CHECK);
      checkvib.setText(MSG_CREATE_VIB);
      GridData gridData = new GridData();
      gridData.horizontalSpan = 2;
      checkvib.setLayoutData(gridData);
      // canFlipToNextPage depends on the VIB choice, so the buttons are refreshed after it is
      // stored in projectdata.
      checkvib.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            projectdata.setVIBfileCreationInWizard(checkvib.getSelection());
            getWizard().getContainer().updateButtons();
         }
      });
   }

   /**
    * One row of label, field and Browse button per nature path. After the layout, the shell is
    * resized to its preferred size while keeping its position.
    */
   private void createProjectNaturePathsGroup() {
      Composite comp = new Composite(workArea, SWT.NONE);
      comp.setLayout(new GridLayout(3, false));
      comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      comp.setFont(workArea.getFont());

      pathTexts = new ArrayList<Text>();
      List<ProjectNaturePath> pnPaths = getProjectNaturePaths();
      for (ProjectNaturePath pnp : pnPaths) {
         pathTexts.add(createProjectNaturePathBlock(comp, pnp));
      }

      workArea.layout();

      // resize the window to fit the new content
      Rectangle rec = getContainer().getShell().getBounds();
      Point point = getContainer().getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
      rec.height = point.y;
      rec.width = point.x;
      getContainer().getShell().setBounds(rec);
   }

   /**
    * The initial path is expanded with property values and shown with OS separators. The
    * ProjectNaturePath is attached to the Text so checks and saving can find it.
    */
   private Text createProjectNaturePathBlock(Composite comp,
         final ProjectNaturePath pnp) {
      Label l = new Label(comp, SWT.NONE);
      l.setText(pnp.getTitle() + ":");

      final Text t = new Text(comp, SWT.SINGLE | SWT.BORDER);
      String p = pnp.getInitialPath();
      Map<String, String> properties = projectdata.getPropertyValues(null);
      p = Utils.replaceContent(p, properties);
      Path path = new Path(p);
      t.setText(path.toOSString());
      t.setToolTipText(pnp.getDesc());
      t.setData(KEY_PROJECT_NATURE_PATH, pnp);

      GridData gd = new GridData(GridData.FILL_HORIZONTAL);
      t.setLayoutData(gd);
      t.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent e) {
            // An error message is cleared only once the whole page validates, so the error from
            // another field is not hidden.
            boolean b = isProjectInfoComplete();
            if (b) {
               setErrorMessage(null);
            }
            setPageComplete(b);
         }
      });

      Button b = new Button(comp, SWT.PUSH);
      b.setText(MSG_BROWSE);
      b.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            String path;
            // Directories use a directory dialog. Files use an open dialog when the path is
            // required and a save dialog when it is optional, so a file that does not exist yet
            // can be named. A filter, if set, is offered next to "*".
            if (pnp.isDir()) {
               DirectoryDialog dlg = new DirectoryDialog(getShell(), SWT.OPEN);
               dlg.setText(pnp.getTitle());
               dlg.setMessage(pnp.getDesc());
               dlg.setFilterPath(pnp.getInitialPath());
               path = dlg.open();
            } else {
               int opt = pnp.isRequired() ? SWT.OPEN : SWT.SAVE;
               FileDialog dlg = new FileDialog(getShell(), opt);
               dlg.setText(pnp.getTitle());
               dlg.setFilterPath(pnp.getInitialPath());
               if (pnp.getFilter() != null && !pnp.getFilter().isEmpty()) {
                  dlg.setFilterExtensions(new String[] {pnp.getFilter(), "*"});
                  dlg.setFilterNames(new String[] {pnp.getFilterName(), "All files (*)"});
               }
               path = dlg.open();
              
            }

            if (path != null) {
               t.setText(path);
            }
         }
      });

      return t;
   }

   /**
    * Joins the paths of all natures in the order the nature infos come back. Returns an empty list
    * without projectdata and skips natures whose list is null.
    */
   private List<ProjectNaturePath> getProjectNaturePaths() {
      List<ProjectNaturePath> pnPaths = new ArrayList<ProjectNaturePath>();
      if (projectdata == null) {
         return pnPaths;
      }

      String[] natures = projectdata.getProjectNature();
      ProjectNatureInfo[] pnis = projectdata.getDevkitInfo().getProjectNatureInfo(natures);
      for (ProjectNatureInfo pni : pnis) {
         List<ProjectNaturePath> pnPathsInPni = pni.getProjectNaturePaths();
         if (pnPathsInPni != null) {
            pnPaths.addAll(pnPathsInPni);
         }
      }

      return pnPaths;
   }

   /**
    * Writes each field's current text back as its path's initial path.
    */
   private void saveProjectNaturePaths() {
      if (pathTexts != null) {
         for (Text t : pathTexts) {
            ProjectNaturePath pnp = (ProjectNaturePath) t.getData(KEY_PROJECT_NATURE_PATH);
            pnp.updateInitialPath(t.getText());
         }
      }

      return;
   }

   /**
    * Checks run in order and the first failure wins: name present, name valid, name not already in
    * the workspace, location present, required nature paths existing, then location under
    * projectrootpath. Besides setting messages, this copies nature-path values into projectdata.
    */
   private boolean isProjectInfoComplete() {
      String name = projnametext.getText();
      setDescription(DESC_INIT);

      if (name.isEmpty()) {
         setDescription(DESC_MISSING_PROJNAME);
         return false;
      }

      String message;
      if (projectdata.isValidationRulesExist() &&
          projectdata.getValidLetters() != null &&
          projectdata.getValidStartLetters() != null) {
         // The custom project-name pattern is used only when rules exist and both letter patterns
         // are set; otherwise the default regex is used.
         message = validateProjectName(name, projectdata.getValidProjectName());
      } else {
         message = validateProjectName(name);
      }
      // The result is only compared here, not shown; the page just stays incomplete while the key
      // listener shows its own messages.
      if (message.equals(DESC_NAME_IS_VALID) == false) {
         return false;
      }

      if (ProjectData.isProjectInWorkspace(name)) {
         setErrorMessage(MSG_PROJECT_IN_WORKSPACE);
         return false;
      }

      if (projpathtext.getText().isEmpty()) {
         setErrorMessage(DESC_MISSING_PROJDIR);
         return false;
      }
      
      if (pathTexts != null) {
         for (Text t : pathTexts) {
            ProjectNaturePath pnp = (ProjectNaturePath) t.getData(KEY_PROJECT_NATURE_PATH);
            // A required directory must be an existing directory, and a required file must exist;
            // for example, a directory path that names a plain file fails. Optional paths are not
            // checked.
            if (pnp.isRequired()) {
               File f = new File(t.getText());
               if (pnp.isDir()) {
                  if (!f.isDirectory()) {
                     setErrorMessage(String.format(ERR_MISSING_PROJECT_NATURE_PATH, pnp.getTitle()));
                     return false;
                  }
               } else {
                  if (!f.exists()) {
                     setErrorMessage(String.format(ERR_MISSING_PROJECT_NATURE_PATH, pnp.getTitle()));
                     return false;
                  }
               }
            }

            if (projectdata != null) {
               // Each path that passed, including any optional one, is stored in projectdata under
               // the path's name.
               projectdata.setProjectNatureProperty(pnp.getName(), t.getText());
            }
         }
      }

      // windows is currently NOT supported for symblic link
      if (projectrootpath != null && !Platform.getOS().equals(Platform.OS_WIN32)) {
         if (projpathtext.getText().startsWith(projectrootpath) == false) {
            projpathwarning.setVisible(true);
            if (is_symlink_supported) {
               //do nothing
            } else {
               setErrorMessage(WARNING_SYMLINK_NOTSUPPORTED +
                               projectrootpath);
               return false;
            }
         } else {
            projpathwarning.setVisible(false);
         }
      }

      return true;
   }

   /**
    * A max of 0 means 80. Each pass looks for the first space at or after the limit and breaks
    * there if it is at most 5 characters past the limit, or else breaks at the limit itself. For
    * example, with a space at 82, the break is at 82; with the next space at 90, the break is at
    * 80, mid-word. The next limit counts from that break.
    */
   private String toMultiLine (String message, int max) {
      max = max == 0 ? 80 : max;
      if (message.length() < max) {
         return message;
      }

      int index = 0;
      int size = max;
      while (message.length() > size) {
         index = message.indexOf(" ", size);
         if (index == -1) {
            index = size;
         } else if ((index - size) > 5) {
            index = size;
         }
         message = message.substring(0, index) + "\n" +
            message.substring(index).trim();
         size = index + max;
      }

      return message;
   }

   private void clearErrorMessage() {
      setErrorMessage(null);
   }

   private void clearWarningMessage() {
      setMessage(null, IMessageProvider.WARNING);
   }

   /**
    * Default rule: at least two characters, the first a lowercase letter or digit and the rest
    * lowercase letters, digits, '-' or '_'. For example "a" is too short, "1ab" passes, and "-ab"
    * and "Ab" fail.
    */
   private String validateProjectName(String name) {
      if (name.length() < 2) {
         return DESC_NAME_TOO_SHORT;
      } else if (name.matches("^[a-z0-9][a-z0-9-_]+") == false) {
         return DESC_NAME_HAS_INVALID_CHARACTER;
      }

      return DESC_NAME_IS_VALID;
   }

   /**
    * Finish re-runs the full completeness check, so nature paths and the location are checked
    * again at the end.
    */
   @Override
   public boolean okToFinish() {
      return isProjectInfoComplete();
   }

   /**
    * Same length rule, but the whole name must match the configured pattern.
    */
   private String validateProjectName(String name, Pattern validProjectName) {
      if (name.length() < 2) {
         return DESC_NAME_TOO_SHORT;
      } else if (validProjectName.matcher(name).matches() == false) {
         return DESC_NAME_HAS_INVALID_CHARACTER;
      }

      return DESC_NAME_IS_VALID;
   }
}
