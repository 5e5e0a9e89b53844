/*
 * Pushes the latest code to remote systems before the standard remote Java debug launch connects.
 * A deployer built from the launch configuration writes its output to a console named after the
 * configuration, and that console is cleared first. Deployment runs on the same monitor that the
 * launch later uses. If the user cancels during deployment, the debugger attach never happens;
 * otherwise an activity is logged and the inherited launch proceeds.
 */
package com.vmware.vide.jdt.debug;

import com.vmware.vide.deploy.ConsoleUtils;
import com.vmware.vide.deploy.debug.DebuggerAutoDeployer;
import com.vmware.vide.jdt.JavaDevPlugin;
import com.vmware.vide.utils.net.HttpLogger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.internal.launching.JavaRemoteApplicationLaunchConfigurationDelegate;
import org.eclipse.ui.console.MessageConsole;

public class RemoteJavaLaunchWithDeploymentDelegate extends
         JavaRemoteApplicationLaunchConfigurationDelegate {

   @Override
   public void launch(ILaunchConfiguration configuration, String mode,
            ILaunch launch, IProgressMonitor monitor) throws CoreException {

      IProgressMonitor progress = monitor;

      // Avoid null progress
      if (progress == null) {
         // Lets deployer.run, isCanceled and the inherited launch be called without null checks
         // when the caller passes no monitor.
         progress = new NullProgressMonitor();
      }

      // For a configuration named "MyApp" the console is "MyApp Deployment", so clearing it
      // removes only earlier output from this same configuration.
      String consoleName = configuration.getName() + " Deployment";
      MessageConsole deployConsole = ConsoleUtils.getConsole(consoleName);
      deployConsole.clearConsole();
      DebuggerAutoDeployer deployer = new DebuggerAutoDeployer(
               DebuggerAutoDeployer
                        .createAutoDeployOperationsDatabase(configuration),
               deployConsole);

      // Run deployer to push the latest code to remote systems
      deployer.run(progress);
      // Cancellation is checked only after deployment returns; returning here skips both the
      // activity log and the attach.
      if (progress.isCanceled()) {
         return;
      }
      HttpLogger.logActivity(JavaDevPlugin.VMWB_JAVA_BEACON,
                             JavaDevPlugin.VMWB_JAVA_BEACON_DEPLOY_AND_DEBUG_ACTIVITY);

      super.launch(configuration, mode, launch, progress);
   }

}
