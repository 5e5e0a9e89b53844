package com.vmware.vide.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.junit.Assume;
import org.junit.Test;

/**
 * Job 6: the File Deploy export wizard deploys the chosen file to the ssh target of
 * .ci/setup-sshd.sh (VMWB_TEST_SSH_*) and runs its post command there.
 */
public class DeployExportWizardUiIT {

   private static void collect(Control c, List<Control> found) {
      found.add(c);
      if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) collect(k, found);
   }

   @Test
   public void wizardDeploysChosenFile() throws Exception {
      String password = System.getenv("VMWB_TEST_SSH_PASSWORD");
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
            d.setBlockOnOpen(false);
            d.open();
            List<Control> controls = new ArrayList<Control>();
            collect(d.getShell(), controls);
            for (Control c : controls) {
               if ("combo_targetLocation".equals(c.getData("name"))) ((Combo) c).setText("export-it:" + dir);
               if ("combo_operations".equals(c.getData("name"))) ((Text) c).setText("export-it");
            }
            d.showPage(w.getPages()[1]);
            controls.clear();
            collect(d.getShell(), controls);
            for (Control c : controls) {
               if (AutoDeployCommandDialog.POST_COMMANDS_TEXT_NAME.equals(c.getData("name"))) ((Text) c).setText("cat readme.txt > copy.txt");
            }
            w.performFinish();
            d.close();
         });
         // the copy and the post command run in the wizard's deploy job: wait until it is done
         for (Job j : Job.getJobManager().find(null)) {
            if (j.getName().equals("Deploy export-it")) assertTrue("deploy job still running", j.join(120000, null));
         }
         assertEquals("exported", new String(target.readRemoteFile(dir + "/readme.txt", 100, null)));
         assertEquals("exported", new String(target.readRemoteFile(dir + "/copy.txt", 100, null)));
      } finally {
         target.executeCommand("rm -rf " + dir, null, null);
         tm.removeTarget(target);
         FileDeployOperationsDatabase.remove(new String[] {"export-it"});
         ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] {ConsoleUtils.getConsole("Deploy export-it")});
         project.delete(true, true, null);
      }
   }
}
