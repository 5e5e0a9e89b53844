/*
 * Integration tests that save file deploy operations and builder auto deploy operations, read them
 * back, and run them either through a full project build or through the auto deployer directly.
 * setUp builds one workspace project with bin/app.txt, which every test uses. The ssh target is
 * created only when a password is in the environment; tests that need it skip themselves while it
 * is null. Deploying tests write under DIR, which tearDown deletes before it unregisters the
 * target.
 */
package com.vmware.vide.deploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workspace deploy operations and their store, and the auto deploy that the project
 * builder (com.vmware.vide.core.videbuilder) hands a build to, against the local sshd of
 * .ci/setup-sshd.sh (VMWB_TEST_SSH_HOST, VMWB_TEST_SSH_USER, VMWB_TEST_SSH_PASSWORD).
 */
public class AutoDeployIT {
   private static ITargetManager manager;
   private static ITarget target;
   private static IProject project;
   /**
    * nanoTime makes the remote folder name differ from run to run, so files left by an earlier run
    * are not read back as results.
    */
   private static final String DIR = "/tmp/vmwb-deploy-" + System.nanoTime();

   @BeforeClass
   public static void setUp() throws Exception {
      // The project is created but never deleted, so its name must not already exist in the test
      // workspace.
      project = ResourcesPlugin.getWorkspace().getRoot().getProject("deployit");
      project.create(null);
      project.open(null);
      IFolder bin = project.getFolder("bin");
      bin.create(true, true, null);
      bin.getFile("app.txt").create(new ByteArrayInputStream("built".getBytes()), true, null);
      // Without a password both target fields stay null: the store test still runs, the ssh tests
      // are skipped, and tearDown does nothing.
      String password = System.getenv("VMWB_TEST_SSH_PASSWORD");
      if (password != null) {
         manager = TargetManagerPlugin.getTheTargetManager();
         manager.init();
         target = manager.createTarget(ITargetManager.TARGET_TYPE_SSH, "deploy-it",
               System.getenv().getOrDefault("VMWB_TEST_SSH_HOST", "localhost"));
         target.setUserId(System.getenv().getOrDefault("VMWB_TEST_SSH_USER", "vmwbtest"));
         target.setPassword(password, true);
      }
   }

   @AfterClass
   public static void tearDown() throws Exception {
      if (target != null) {
         // The remote folder is removed through the target itself, so this must happen before the
         // target is unregistered.
         target.executeCommand("rm -rf " + DIR, null, null);
         manager.removeTarget(target);
      }
   }

   @Test
   public void operationIsStoredAndRestored() throws Exception {
      List<IResource> resources = new ArrayList<IResource>(Arrays.asList(project.getFolder("bin")));
      // The last argument comes back below as the create-entire-directories option.
      new FileDeployExportData(resources, "deploy-it:/opt/app", "ssh", true).save("store-it");
      assertTrue(Arrays.asList(FileDeployOperationsDatabase.getOperationNames()).contains("store-it"));
      IFileDeployExportDataReader r = new FileDeployOperationsDatabase().getFileDeployExportDataReader("store-it");
      assertEquals("deploy-it:/opt/app", r.getTargetDestination());
      assertEquals("ssh", r.getTargetType());
      assertTrue(r.getCreateEntireDirsOption());
      assertEquals(resources, r.getResources());
      FileDeployOperationsDatabase.remove(new String[] {"store-it"});
      assertTrue(!Arrays.asList(FileDeployOperationsDatabase.getOperationNames()).contains("store-it"));

      AutoDeployOperationsDatabase builderDb = AutoDeployOperationsDatabase.createBuilderDatabase(project);
      builderDb.setAutoDeployOperations(new AutoDeployOperation[] {
            new AutoDeployOperation("a", "echo 1 \\\n && echo 2\n# note\n\necho 3", "") });
      AutoDeployOperation[] ops = builderDb.getAutoDeployOperations();
      assertEquals("a", ops[0].getName());
      // Worked example: a backslash before a newline joins "echo 1 " and " && echo 2" into one
      // command with two spaces. The "# note" line and the empty line are dropped, which leaves
      // two commands.
      assertArrayEquals(new String[] {"echo 1  && echo 2", "echo 3"}, ops[0].getPreCommandList());
      builderDb.deleteAutoDeployOperations(new String[] {"a"});
      assertEquals(0, builderDb.getAutoDeployOperations().length);
   }

   @Test
   public void buildDeploysToSshTargetWithCommands() throws Exception {
      Assume.assumeNotNull(target);
      List<IResource> resources = new ArrayList<IResource>(Arrays.asList(project.getFolder("bin")));
      new FileDeployExportData(resources, "deploy-it:" + DIR, "ssh", false).save("build-it");
      // The auto deploy operation has the same name as the saved file deploy operation, whose
      // destination decides where the built files go. Its pre and post commands write into that
      // remote folder.
      AutoDeployOperationsDatabase.createBuilderDatabase(project).setAutoDeployOperations(new AutoDeployOperation[] {
            new AutoDeployOperation("build-it", "echo pre > pre.txt", "ls bin > post.txt") });
      IProjectDescription desc = project.getDescription();
      ICommand cmd = desc.newCommand();
      cmd.setBuilderName("com.vmware.vide.core.videbuilder");
      // The build spec is replaced by this builder alone, so the full build runs only it.
      desc.setBuildSpec(new ICommand[] {cmd});
      project.setDescription(desc, null);

      project.build(IncrementalProjectBuilder.FULL_BUILD, null);

      // The three reads check the order of steps: app.txt shows the copy, pre.txt shows that the
      // pre command ran in the destination folder, and post.txt listing app.txt shows that the
      // post command ran after the copy.
      assertEquals("built", new String(target.readRemoteFile(DIR + "/bin/app.txt", 100, null)));
      assertEquals("pre", new String(target.readRemoteFile(DIR + "/pre.txt", 100, null)).trim());
      assertEquals("app.txt", new String(target.readRemoteFile(DIR + "/post.txt", 100, null)).trim());
      // Only the file deploy operation is removed; the builder's list keeps "build-it" until
      // another test replaces it.
      FileDeployOperationsDatabase.remove(new String[] {"build-it"});
   }

   @Test
   public void failedCopySkipsThePostCommands() throws Exception {
      Assume.assumeNotNull(target);
      List<IResource> resources = new ArrayList<IResource>(Arrays.asList(project.getFolder("bin")));
      new FileDeployExportData(resources, "deploy-it:" + DIR + "/ro", "ssh", false).save("ro-it");
      AutoDeployOperationsDatabase db = AutoDeployOperationsDatabase.createBuilderDatabase(project);
      db.setAutoDeployOperations(new AutoDeployOperation[] {
            new AutoDeployOperation("ro-it", "mkdir bin && chmod 555 bin", "echo post > post.txt") });
      // The deployer runs directly on the builder database, without a project build.
      new AutoDeployer(db).run(new NullProgressMonitor());
      assertFalse(target.getTargetFile(DIR + "/ro/post.txt", null).exists());
      FileDeployOperationsDatabase.remove(new String[] {"ro-it"});
   }
}
