/*
 * UI integration tests that drive the sample kit end to end in a running workbench. Tests run in
 * name order (a_, b_, c_, d_, da_, e_), and the project the first one creates is kept in a static
 * field that the later ones depend on. UI work goes through ui(), which runs a Callable on the
 * display thread and hands back its result or exception. Dialog buttons are pressed by reflecting
 * into WizardDialog, and page widgets are reached by reflection or by walking the control tree.
 * After the class, all editors are closed unsaved and the project is deleted with its contents.
 */
package com.vmware.vide.project.wizard.newwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.devkit.ProjectMenu;
import com.vmware.vide.project.config.wizard.AbstractWizardType;
import com.vmware.vide.project.config.wizard.WizardCategory;
import com.vmware.vide.project.editor.HostExtensionXMLEditor;
import com.vmware.vide.project.manager.ProjectManager;
import com.vmware.vide.project.manager.ProjectManagerServiceImpl;
import com.vmware.vide.project.service.api.IProjectManager;
import com.vmware.vide.project.service.api.ProjectService;
import com.vmware.vide.project.vib.ui.BulletinSpecificPage;
import com.vmware.vide.project.vib.ui.VIBEditor;
import com.vmware.vide.project.wizard.ui.SelCategoryPage;
import com.vmware.vide.project.wizard.vibwizard.GenerateVIBFileWizard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.ide.IDE;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On the sample kit: the new project wizard with its checks and Finish, the
 * project service, the project menus, the VIB wizard/editor/build and the host extension editor.
 * The later tests use the project the first one creates.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DevkitProjectUiIT {
   /**
    * Workspace project name, also checked in generated files and used as the built VIB file name.
    */
   private static final String NAME = "wizapp";
   /**
    * Set by a_ after Finish; static so it outlives the separate instance JUnit makes for each
    * test.
    */
   private static IProject project;

   /**
    * Runs c on the display thread with syncExec and blocks until it is done; any Exception from c,
    * checked or not, is kept and rethrown wrapped in IllegalStateException once syncExec returns.
    */
   private static <T> T ui(Callable<T> c) {
      // One-element arrays let the lambda hand back its result and exception, since locals it
      // captures must be effectively final.
      Object[] r = new Object[1];
      Exception[] e = new Exception[1];
      Display.getDefault().syncExec(() -> {
         try {
            r[0] = c.call();
         } catch (Exception ex) {
            e[0] = ex;
         }
      });
      if (e[0] != null) throw new IllegalStateException(e[0]);
      // Unchecked cast: a wrong T only shows as a ClassCastException where the caller uses the
      // value.
      @SuppressWarnings("unchecked") T t = (T) r[0];
      return t;
   }

   /**
    * Collects every Text under c depth-first in child order, so get(0) is the first text field
    * laid out on a page.
    */
   private static List<Text> texts(Control c, List<Text> found) {
      if (c instanceof Text) found.add((Text) c);
      if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) texts(k, found);
      return found;
   }

   /**
    * Calls a protected WizardDialog method such as nextPressed or finishPressed by name, doing
    * what the button would without needing the button widget.
    */
   private static void press(WizardDialog d, String method) throws Exception {
      java.lang.reflect.Method m = WizardDialog.class.getDeclaredMethod(method);
      m.setAccessible(true);
      m.invoke(d);
   }

   /**
    * The Java Application category: first child of the first child of the javakit new-project
    * wizard type, or null when no such type exists.
    */
   private static WizardCategory javaApplication() {
      for (AbstractWizardType t : ProjectPlugin.getConfig().getWizardTypes(AbstractWizardType.WIZARDTYPE_NEW_PROJECT)) {
         if (t.getDevkitId().equals("javakit")) return (WizardCategory) ((WizardCategory) t.getChildren()[0]).getChildren()[0];
      }
      return null;
   }

   /**
    * The text of the consoles of this name once it holds all the expected parts or a minute has
    * passed: the runner posts its writes to the UI thread and the console's document takes them
    * in a job of its own, after the command's job has ended.
    */
   private static String console(String name, String... expected) throws InterruptedException {
      String text = "";
      // Polls every 100 ms for up to 60 s and returns whatever text it has at the deadline, so the
      // caller's asserts show that text when a part never arrived.
      for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
         text = ui(() -> {
            StringBuilder sb = new StringBuilder();
            for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
               // Several consoles can share the name; their texts are joined in manager order.
               if (c.getName().equals(name)) sb.append(((MessageConsole) c).getDocument().get());
            }
            return sb.toString();
         });
         if (Arrays.stream(expected).allMatch(text::contains)) break;
      }
      return text;
   }

   /**
    * Reads a file by its path under the project location, using the platform default charset.
    */
   private static String read(String path) throws Exception {
      return new String(Files.readAllBytes(project.getLocation().append(path).toFile().toPath()));
   }

   @AfterClass
   public static void closeEditorsAndProject() throws Exception {
      // closeAllEditors(false) closes without asking to save, so unsaved editor changes are
      // dropped.
      ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
      // Deletes the project with its files on disk, and skips this when a_ never set the project.
      if (project != null) project.delete(true, true, null);
   }

   @Test
   public void a_wizardChecksInputsAndFinishCreatesProject() throws Exception {
      // Stores a remembered No for the perspective-switch question, so Finish does not stop to
      // ask.
      ProjectPlugin.getDefault().getPreferenceStore().setValue("KEEP_SWITCH_PERSPECTIVE_MODE", MessageDialogWithToggle.ALWAYS);
      ProjectPlugin.getDefault().getPreferenceStore().setValue("SWITCH_PERSPECTIVE_MODE", "No");
      ui(() -> {
         Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
         ProjectNewWizard w = new ProjectNewWizard();
         w.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
         WizardDialog d = new WizardDialog(shell, w);
         // Non-blocking open, so the callable can go on driving the dialog after open returns.
         d.setBlockOnOpen(false);
         d.open();
         // categorylist is a private field of the first page; setting its selection fires the
         // viewer's selection listeners as a user pick would.
         java.lang.reflect.Field f = SelCategoryPage.class.getDeclaredField("categorylist");
         f.setAccessible(true);
         ((TreeViewer) f.get(d.getCurrentPage())).setSelection(new StructuredSelection(javaApplication()), true);
         press(d, "nextPressed");

         ProjectInfoPage info = (ProjectInfoPage) d.getCurrentPage();
         // The first Text on the project info page is taken as the project name field.
         Text name = texts(info.getControl(), new ArrayList<Text>()).get(0);
         name.setText("");
         // An empty name asks for a name and leaves Finish off; typing Bad is refused with an
         // error naming 'B' and the field ends up empty.
         assertEquals("Project name must be specified", info.getDescription());
         assertFalse(w.canFinish());
         name.setText("Bad");
         assertEquals("Invalid character 'B' has been typed", info.getErrorMessage());
         assertEquals("", name.getText());
         name.setText(NAME);
         assertTrue(info.isPageComplete());
         press(d, "nextPressed");

         // The first Text on the next page is taken as the package field.
         Text pkg = texts(d.getCurrentPage().getControl(), new ArrayList<Text>()).get(0);
         // Bad.Package is rejected with Finish off and a red field; a valid package turns Finish
         // on.
         pkg.setText("Bad.Package");
         assertFalse(w.canFinish());
         assertEquals(Display.getCurrent().getSystemColor(SWT.COLOR_RED), pkg.getBackground());
         pkg.setText("com.example.app");
         assertTrue(w.canFinish());
         // Moves to the following page, then Finish runs inside this same UI call.
         press(d, "nextPressed");
         press(d, "finishPressed");
         return null;
      });
      // Back off the UI thread, the rest checks the created project in the workspace, its
      // description and its files.
      project = ResourcesPlugin.getWorkspace().getRoot().getProject(NAME);
      assertTrue(project.isOpen());
      // Nature ids and their order are checked exactly.
      assertEquals(Arrays.asList("org.eclipse.jdt.core.javanature", "com.vmware.vide.core.vnature",
            "com.vmware.vide.core.devkitnature"), Arrays.asList(project.getDescription().getNatureIds()));
      // Only the second builder is checked, so the build spec must hold at least two entries.
      assertEquals("com.vmware.vide.core.videbuilder", project.getDescription().getBuildSpec()[1].getBuilderName());
      assertEquals("com.example.app", ProjectManager.getProjectProperty(project, "PACKAGE"));
      assertEquals(NAME, ProjectManager.getProjectProperty(project, "CONFIGURED_FOR"));
      assertEquals("Java application", ProjectManager.getProjectProperty(project, "TEMPLATE_NAME"));
      assertTrue(read(".vmwbproject").contains("<property key=\"DEVKIT_ID\" value=\"javakit\"/>"));
      // Template output: the package folder comes from PACKAGE, and the greeting has the project
      // name filled in.
      String main = read("src/com/example/app/Main.java");
      assertTrue(main.contains("package com.example.app;") && main.contains("\"Hello from " + NAME + "\""));
      // The generated build.sh must come out executable.
      assertTrue(project.getLocation().append("build.sh").toFile().canExecute());
      assertTrue(read("vib/descriptor.xml").contains("<name>" + NAME + "</name>"));
   }

   @Test
   public void b_projectServiceAnswersForTheProject() {
      // A manager must be registered, and it must be this plug-in's ProjectManagerServiceImpl.
      assertTrue(ProjectService.INSTANCE.hasProjectManager());
      IProjectManager pm = ProjectService.INSTANCE.getProjectManager();
      assertTrue(pm instanceof ProjectManagerServiceImpl);
      assertEquals("javakit", pm.getDevkitId(project));
      assertEquals("com.example.app", pm.getProjectProperty(project, "PACKAGE"));
      // The service must give the same property map as ProjectManager read directly.
      assertEquals(ProjectManager.getAllProjectProperties(project), pm.getAllProjectProperties(project));
      // Config values are looked up by dotted key; common.name is the kit's display name.
      assertEquals("Java Sample Kit", pm.getFirstDevkitConfigValue("javakit", "common.name"));
      // The service's replaceContent applies operators: com.example.app upper-cased gives
      // COM.EXAMPLE.APP, dots kept.
      assertEquals("src/COM.EXAMPLE.APP", pm.replaceContent("src/{{(toUpper)PACKAGE}}", pm.getAllProjectProperties(project)));
   }

   @Test
   public void c_projectMenuRunsShellCommandIntoConsole() throws Exception {
      ProjectMenu menu = ProjectPlugin.getConfig().getMenuInfoOfProject("Build with Script", project);
      // execute runs on the UI thread and returns the Job doing the work; the wait below happens
      // off the UI thread.
      Job job = ui(() -> menu.execute(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project));
      // Job.join with a 120000 ms timeout returns false if the job is still running then.
      assertTrue("build job still running", job.join(120000, null));
      String compiled = "Compiled into " + project.getLocation().toOSString() + "/bin";
      // Waits for the console to show both the echoed command line and the compile message, since
      // console text arrives after the job has ended.
      String out = console("shcommand", "$ sh build.sh", compiled);
      assertTrue(out, out.contains("$ sh build.sh"));
      assertTrue(out, out.contains(compiled));
      // The compiled class must land under bin in its package folder.
      assertTrue(project.getLocation().append("bin/com/example/app/Main.class").toFile().isFile());
   }

   @Test
   public void d_vibWizardEditorAndBuild() throws Exception {
      // Deleting bulletin.xml first means its reappearance proves the VIB wizard's Finish writes
      // it; the delete must succeed, so a_ must have generated the file.
      File bulletin = project.getLocation().append("vib/bulletin.xml").toFile();
      assertTrue(bulletin.delete());
      ui(() -> {
         WizardDialog d = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
               new GenerateVIBFileWizard(ProjectPlugin.getConfig().getVIBData("javakit").get(0).clone(), project));
         d.setBlockOnOpen(false);
         d.open();
         press(d, "finishPressed");
         return null;
      });
      assertTrue(bulletin.isFile());

      ProjectMenu menu = ProjectPlugin.getConfig().getMenuInfoOfProject("Edit VIB Package Files", project);
      // Waits for the menu's job; the next lines expect it to have set VIBBUILD_COMMAND and left a
      // VIBEditor active.
      ui(() -> menu.execute(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project)).join();
      assertEquals("sh build.sh vib", ProjectManager.getProjectProperty(project, "VIBBUILD_COMMAND"));
      IEditorPart editor = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor());
      assertTrue(editor instanceof VIBEditor);
      VIBEditor vib = (VIBEditor) editor;
      // The descriptor and bulletin pages must both be found by their page ids.
      assertNotNull(ui(() -> vib.findPage("page_descriptor")));
      assertNotNull(ui(() -> vib.findPage("com.vmware.vide.project.vib.BulletinSpecificPage")));

      // The package build runs only when a vibauthor executable sits in a PATH entry split on
      // colons; otherwise only the editor checks run.
      String path = System.getenv("PATH");
      boolean tool = path != null && Arrays.stream(path.split(":")).anyMatch(p -> new File(p, "vibauthor").canExecute());
      if (tool) {
         // Builds with the file manager's default build type; its output goes to the shcommand
         // console.
         ui(() -> vib.getVIBFileManager().buildVIBPackage(vib.getVIBFileManager().getDefaultBuildType()));
         // The built package is expected under build/, named after the project.
         File built = project.getLocation().append("build/" + NAME + ".vib").toFile();
         String created = "Successfully created build/" + NAME + ".vib";
         String out = console("shcommand", "VIB package:", created);
         assertTrue(out, out.contains(created));
         assertTrue(built.isFile());
      }
   }

   @Test
   public void da_bulletinPageSavesAddedAndDeletedVibIds() throws Exception {
      // with no ID chosen yet, Up is off
      assertFalse(ui(() -> {
         // IDE.openEditor returns the editor already open on the file if there is one.
         VIBEditor vib = (VIBEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
               project.getFile("vib/descriptor.xml"));
         // buttonUp is private; its enabled state is read right after the bulletin page is made
         // active.
         java.lang.reflect.Field up = BulletinSpecificPage.class.getDeclaredField("buttonUp");
         up.setAccessible(true);
         return ((Control) up.get(vib.setActivePage("com.vmware.vide.project.vib.BulletinSpecificPage"))).isEnabled();
      }));
      // All steps run in one UI call. Both saved bulletin texts come back joined by a marker line
      // and are split apart after.
      String saved = ui(() -> {
         VIBEditor vib = (VIBEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
               project.getFile("vib/descriptor.xml"));
         BulletinSpecificPage page = (BulletinSpecificPage) vib.setActivePage("com.vmware.vide.project.vib.BulletinSpecificPage");
         // Add... puts the IDs its .vib files give into the list, then into the bulletin
         Method add = BulletinSpecificPage.class.getDeclaredMethod("addVIBIDsToList", String[].class);
         Method update = BulletinSpecificPage.class.getDeclaredMethod("updateVIBIDNodes");
         add.setAccessible(true);
         update.setAccessible(true);
         // The String[] is cast to Object so invoke passes it as the one argument instead of
         // spreading it as the argument list.
         add.invoke(page, (Object) new String[] {"acme_bootbank_one_1.0", "acme_bootbank_two_1.0"});
         page.setDirty(true);
         update.invoke(page);
         vib.doSave(new NullProgressMonitor());
         // Snapshot of bulletin.xml after the first save, expected to hold both IDs.
         String both = read("vib/bulletin.xml");
         java.lang.reflect.Field list = BulletinSpecificPage.class.getDeclaredField("listVIBID");
         java.lang.reflect.Field delete = BulletinSpecificPage.class.getDeclaredField("buttonDelete");
         list.setAccessible(true);
         delete.setAccessible(true);
         org.eclipse.swt.widgets.List ids = (org.eclipse.swt.widgets.List) list.get(page);
         // Selects the first ID in the private list, then fires a Selection event at the Delete
         // button as a click would.
         ids.setSelection(Arrays.asList(ids.getItems()).indexOf("acme_bootbank_one_1.0"));
         ((Control) delete.get(page)).notifyListeners(SWT.Selection, new Event());
         vib.doSave(new NullProgressMonitor());
         return both + "\n----\n" + read("vib/bulletin.xml");
      });
      // After the delete and second save only the second ID may remain.
      String[] both = saved.split("\n----\n");
      assertTrue(both[0], both[0].contains("<vibID>acme_bootbank_one_1.0</vibID>") && both[0].contains("<vibID>acme_bootbank_two_1.0</vibID>"));
      assertTrue(both[1], !both[1].contains("acme_bootbank_one_1.0") && both[1].contains("<vibID>acme_bootbank_two_1.0</vibID>"));
   }

   @Test
   public void e_hostExtensionContentTypeAndEditor() throws Exception {
      IFile plugin = project.getFile("esxcli-demo.xml");
      // A file with a plugin root must get the host extension content type, while
      // vib/descriptor.xml, also XML, must not.
      plugin.create(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugin>\n"
            + "  <version>1.0.0</version>\n  <namespaces>\n    <namespace path=\"demo\"/>\n  </namespaces>\n"
            + "  <commands>\n    <command name=\"demo.hello.get\">\n      <execute>/bin/echo hello</execute>\n"
            + "    </command>\n  </commands>\n</plugin>\n").getBytes()), true, null);
      assertEquals("com.vmware.vide.project.hostextension", plugin.getContentDescription().getContentType().getId());
      assertTrue(!"com.vmware.vide.project.hostextension".equals(
            project.getFile("vib/descriptor.xml").getContentDescription().getContentType().getId()));
      // "Open With" the editor bound to the content type (022's XML editor is the default for *.xml)
      IEditorPart editor = ui(() -> IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
            plugin, "com.vmware.vide.project.editor.HostExtensionXMLEditor"));
      // String.valueOf(editor) as the message shows which editor opened when it is not the
      // expected one.
      assertTrue(String.valueOf(editor), editor instanceof HostExtensionXMLEditor);
      assertNotNull(editor.getTitle());
   }
}
