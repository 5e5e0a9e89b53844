/*
 * UI integration tests that drive workbench dialogs on the display thread and find their widgets
 * by walking each shell's control tree with collect. One test opens the Auto Deploy property page
 * on a Java project selected in the Package Explorer and checks that the page lists the builder's
 * operation. The other fills in the File Deploy export wizard, finishes it, waits for its deploy
 * job, and reads the copied and generated files back from the ssh target. Values found on the
 * display thread leave the lambda through an array, and the assertions run after syncExec returns.
 */
package com.vmware.vide.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.internal.dialogs.PropertyDialog;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Assume;
import org.junit.Test;

/**
 * The File Deploy export wizard deploys the chosen file to the ssh target of
 * .ci/setup-sshd.sh (VMWB_TEST_SSH_*) and runs its post command there; Properties > Auto Deploy
 * of a project selected in the Package Explorer.
 */
public class DeployExportWizardUiIT {

   /**
    * Depth-first walk that adds a control and then, for a composite, each child in order, so every
    * widget of a shell ends up in one flat list.
    */
   private static void collect(Control c, List<Control> found) {
      found.add(c);
      if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) collect(k, found);
   }

   @Test
   public void autoDeployPageOfTheJavaProjectInThePackageExplorer() throws Exception {
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("autodeploypage");
      project.create(null);
      project.open(null);
      IProjectDescription desc = project.getDescription();
      // The Java nature makes the Package Explorer show the project as a Java element rather than
      // as a plain resource.
      desc.setNatureIds(new String[] {"org.eclipse.jdt.core.javanature"});
      project.setDescription(desc, null);
      AutoDeployOperationsDatabase.createBuilderDatabase(project).setAutoDeployOperations(new AutoDeployOperation[] {
            new AutoDeployOperation("page-it", "", "") });
      // Slots filled on the display thread: the selected element, the dialog's current page, and
      // whether a list shows the operation.
      Object[] seen = new Object[3];
      try {
         Display.getDefault().syncExec(() -> {
            try {
               IViewPart explorer = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                     .showView("org.eclipse.jdt.ui.PackageExplorer");
               ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(project));
               // The selection is read back from the view, so the dialog opens on the explorer's
               // own element and not on the IProject.
               seen[0] = ((IStructuredSelection) explorer.getSite().getSelectionProvider().getSelection()).getFirstElement();
               // Passing the page id selects that page, which getCurrentPage reports below.
               PropertyDialog d = PropertyDialog.createDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                     "com.vmware.vide.deploy.WorkbenchAutoDeployPropertyPage1", seen[0]);
               seen[1] = d.getCurrentPage();
               List<Control> controls = new ArrayList<Control>();
               collect(d.getShell(), controls);
               // the page lists the operation the project's builder runs
               seen[2] = controls.stream().anyMatch(c -> c instanceof org.eclipse.swt.widgets.List
                     && Arrays.asList(((org.eclipse.swt.widgets.List) c).getItems()).contains("page-it"));
               d.close();
            } catch (PartInitException e) {
               // The checked PartInitException from showView cannot leave the Runnable, so it is
               // rethrown unchecked and fails the test.
               throw new IllegalStateException(e);
            }
         });
         // The class-name suffix shows that the page was opened on a Java model element, not only
         // on an IProject.
         assertTrue(String.valueOf(seen[0]), seen[0].getClass().getName().endsWith("JavaProject"));
         assertTrue(String.valueOf(seen[1]), seen[1] instanceof WorkbenchAutoDeployPropertyPage1);
         assertEquals(true, seen[2]);
      } finally {
         // The project is deleted even when an assertion fails, so the fixed name is free for the
         // next run.
         project.delete(true, true, null);
      }
   }

   @Test
   public void wizardDeploysChosenFile() throws Exception {
      String password = System.getenv("VMWB_TEST_SSH_PASSWORD");
      // Without a password the test is skipped before any project or target is created.
      Assume.assumeNotNull(password);
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("exportit");
      project.create(null);
      project.open(null);
      IFile file = project.getFile("readme.txt");
      file.create(new ByteArrayInputStream("exported".getBytes()), true, null);
      ITargetManager tm = TargetManagerPlugin.getTheTargetManager();
      ITarget target = tm.createTarget(ITargetManager.TARGET_TYPE_SSH, "export-it",
            System.getenv().getOrDefault("VMWB_TEST_SSH_HOST", "localhost"));
      target.setUserId(System.getenv().getOrDefault("VMWB_TEST_SSH_USER", "vmwbtest"));
      target.setPassword(password, true);
      String dir = "/tmp/vmwb-export-" + System.nanoTime();
      try {
         Display.getDefault().syncExec(() -> {
            DeployExportWizard w = new DeployExportWizard();
            w.init(PlatformUI.getWorkbench(), new StructuredSelection(file));
            WizardDialog d = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), w);
            // A non-blocking open returns at once, so the same runnable can go on to set the
            // widgets.
            d.setBlockOnOpen(false);
            d.open();
            List<Control> controls = new ArrayList<Control>();
            collect(d.getShell(), controls);
            for (Control c : controls) {
               // Widgets are matched by their "name" data key. The target location is the target
               // name, a colon and the remote folder. The "combo_operations" widget is a Text, and
               // its value is the name the operation is saved under, which the finally block
               // removes again.
               if ("combo_targetLocation".equals(c.getData("name"))) ((Combo) c).setText("export-it:" + dir);
               if ("combo_operations".equals(c.getData("name"))) ((Text) c).setText("export-it");
            }
            // Showing the second page creates its controls, so the tree is collected again before
            // the post command field can be found.
            d.showPage(w.getPages()[1]);
            controls.clear();
            collect(d.getShell(), controls);
            for (Control c : controls) {
               if (AutoDeployCommandDialog.POST_COMMANDS_TEXT_NAME.equals(c.getData("name"))) ((Text) c).setText("cat readme.txt > copy.txt");
            }
            // performFinish is called directly, not through the dialog's button; the copy and the
            // post command then run in the deploy job.
            w.performFinish();
            d.close();
         });
         // the copy and the post command run in the wizard's deploy job: wait until it is done
         for (Job j : Job.getJobManager().find(null)) {
            // join waits at most 120 seconds and returns false on timeout, which fails the test. A
            // job that has already finished is not found, so no wait is needed.
            if (j.getName().equals("Deploy export-it")) assertTrue("deploy job still running", j.join(120000, null));
         }
         assertEquals("exported", new String(target.readRemoteFile(dir + "/readme.txt", 100, null)));
         // copy.txt is made by the post command from the copied readme.txt, which shows that the
         // command ran in the destination folder after the copy.
         assertEquals("exported", new String(target.readRemoteFile(dir + "/copy.txt", 100, null)));
      } finally {
         target.executeCommand("rm -rf " + dir, null, null);
         tm.removeTarget(target);
         FileDeployOperationsDatabase.remove(new String[] {"export-it"});
         // The console named like the job is removed together with the other things this test
         // created.
         ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] {ConsoleUtils.getConsole("Deploy export-it")});
         project.delete(true, true, null);
      }
   }
}
