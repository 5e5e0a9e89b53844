/*
 * Tests for the Java devkit project factory and for the remote Java launch type with deployment.
 * createIProject takes the source folder, output folder and JRE container from a string property
 * map. The launch test then builds a configuration whose deploy operation copies one project file
 * to the ssh target, and whose socket-attach connector points at a local JVM suspended under JDWP.
 * The ssh part is skipped without a password, but only after the project and icon checks have run.
 */
package com.vmware.vide.jdt.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.deploy.debug.DebuggerAutoDeployOperation;
import com.vmware.vide.deploy.debug.ui.AutoDeployTab;
import com.vmware.vide.jdt.project.JavaDevProjectIdentity;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.junit.Assume;
import org.junit.Test;

/**
 * A Java devkit project gets its source path and JRE container; the remote Java launch with
 * deployment copies the project's files to the ssh target of .ci/setup-sshd.sh (VMWB_TEST_SSH_*)
 * and then attaches to a JVM started here with JDWP on localhost.
 */
public class RemoteJavaLaunchUiIT {

   @Test
   public void nestedOutputFolderIsCreated() throws Exception {
      Map<String, String> props = new HashMap<String, String>();
      props.put("SRC_PATHS", "src");
      // The output location must come back as the full two-level path, build/classes under the
      // project.
      props.put("OUTPUT_PATH", "build/classes");
      String location = ResourcesPlugin.getWorkspace().getRoot().getLocation().append("nestedout").toString();
      // A null monitor is passed, and the project is left in the workspace afterwards.
      IProject project = new JavaDevProjectIdentity().createIProject("nestedout", location, props, null);
      assertEquals(project.getFullPath().append("build/classes"), JavaCore.create(project).getOutputLocation());
   }

   @Test
   public void javaProjectThenDeployAndAttach() throws Exception {
      Map<String, String> props = new HashMap<String, String>();
      props.put("SRC_PATHS", "src");
      props.put("OUTPUT_PATH", "bin");
      props.put("SYSTEM_CONTAINER", "DefaultInstalledJRE");
      String location = ResourcesPlugin.getWorkspace().getRoot().getLocation().append("remoteapp").toString();
      IProject[] created = new IProject[1];
      // as in the new project wizard, inside one workspace operation
      ResourcesPlugin.getWorkspace().run(m -> {
         try {
            created[0] = new JavaDevProjectIdentity().createIProject("remoteapp", location, props, m);
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }, null);
      IProject project = created[0];
      IJavaProject jp = JavaCore.create(project);
      List<IClasspathEntry> cp = Arrays.asList(jp.getRawClasspath());
      assertTrue(cp.contains(JavaCore.newSourceEntry(project.getFullPath().append("src"))));
      // SYSTEM_CONTAINER set to DefaultInstalledJRE is expected to yield the default JRE container
      // entry beside the src source entry.
      assertTrue(cp.contains(JavaCore.newContainerEntry(JavaRuntime.newDefaultJREContainerPath())));
      assertEquals(project.getFullPath().append("bin"), jp.getOutputLocation());

      // Debug Configurations and Quick Access show the launch type with its registered icon
      Object icon = DebugUITools.getDefaultImageDescriptor(DebugPlugin.getDefault().getLaunchManager()
            .getLaunchConfigurationType("com.vmware.vide.jdt.remoteJavaApplicationWithDeployment"));
      // An icon that fails to load gives a missing-image descriptor, so both null and that class
      // are rejected.
      assertTrue(String.valueOf(icon), icon != null && !icon.getClass().getName().endsWith("MissingImageDescriptor"));

      String password = System.getenv("VMWB_TEST_SSH_PASSWORD");
      // Everything after this needs the ssh target; the checks above have run either way.
      Assume.assumeNotNull(password);
      project.getFile("app.properties").create(new ByteArrayInputStream("k=v".getBytes()), true, null);
      ITargetManager tm = TargetManagerPlugin.getTheTargetManager();
      ITarget target = tm.createTarget(ITargetManager.TARGET_TYPE_SSH, "launch-it",
            System.getenv().getOrDefault("VMWB_TEST_SSH_HOST", "localhost"));
      target.setUserId(System.getenv().getOrDefault("VMWB_TEST_SSH_USER", "vmwbtest"));
      target.setPassword(password, true);
      String dir = "/tmp/vmwb-launch-" + System.nanoTime();

      int port;
      // Binding port 0 lets the system pick a free port, which is read and released so that the
      // JVM below can listen on it.
      try (ServerSocket s = new ServerSocket(0)) {
         port = s.getLocalPort();
      }
      // suspend=y keeps the JVM waiting for a debugger before it runs -version, so it is still
      // alive when the launch attaches. It listens only on 127.0.0.1.
      Process vm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:" + port, "-version")
            .redirectErrorStream(true).start();
      ILaunch launch = null;
      try {
         ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
         ILaunchConfigurationType type = lm.getLaunchConfigurationType("com.vmware.vide.jdt.remoteJavaApplicationWithDeployment");
         ILaunchConfigurationWorkingCopy wc = type.newInstance(null, "remote-it");
         wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "remoteapp");
         wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, IJavaLaunchConfigurationConstants.ID_SOCKET_ATTACH_VM_CONNECTOR);
         Map<String, String> connect = new HashMap<String, String>();
         connect.put("hostname", "127.0.0.1");
         connect.put("port", Integer.toString(port));
         wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connect);
         ArrayList<IResource> resources = new ArrayList<IResource>(Arrays.asList(project.getFile("app.properties")));
         // The destination is the target name, a colon and the remote folder; app.properties is
         // the only resource copied.
         DebuggerAutoDeployOperation op = new DebuggerAutoDeployOperation("push", resources, "launch-it:" + dir, "ssh",
               false, "", "", true);
         // The tab attribute holds a list of serialized operations, one string for each.
         wc.setAttribute(AutoDeployTab.DEBUG_AUTO_DEPLOY_OPERATIONS_ATTR, Arrays.asList(op.toInitializeString()));
         // A fixed one-second pause gives the JVM time to open its port before the connector tries
         // it.
         Thread.sleep(1000); // the JVM opens its JDWP port
         launch = wc.launch(ILaunchManager.DEBUG_MODE, null);

         // The file is read as soon as launch returns, so the deployment must be finished within
         // the launch call.
         assertEquals("k=v", new String(target.readRemoteFile(dir + "/app.properties", 100, null)));
         assertNotNull("debugger not attached", launch.getDebugTarget());
         assertFalse(launch.getDebugTarget().isTerminated());
      } finally {
         // Cleanup order: the debug session ends first, then the suspended JVM is killed, then the
         // remote folder and the target are removed.
         if (launch != null) launch.terminate();
         vm.destroy();
         target.executeCommand("rm -rf " + dir, null, null);
         tm.removeTarget(target);
      }
   }
}
