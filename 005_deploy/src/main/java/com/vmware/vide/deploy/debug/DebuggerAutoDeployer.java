/*
 * Auto-deployer for debugger launches. It hands its database to the AutoDeployer base, optionally
 * with a console for log output, and offers a factory that builds the database from a launch
 * configuration.
 */
package com.vmware.vide.deploy.debug;

import com.vmware.vide.deploy.AutoDeployer;
import com.vmware.vide.deploy.IAutoDeployOperationsDatabase;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.console.MessageConsole;

public class DebuggerAutoDeployer extends AutoDeployer {

   public DebuggerAutoDeployer(IAutoDeployOperationsDatabase autoDeployOperationsDatabase) {
      super(autoDeployOperationsDatabase);
   }

   public DebuggerAutoDeployer(IAutoDeployOperationsDatabase autoDeployOperationsDatabase,
            MessageConsole autoDeployerLogging) {
      super(autoDeployOperationsDatabase, autoDeployerLogging);
   }

   /**
    * Each call builds a new database, parsing the configuration's operations again.
    */
   public static IAutoDeployOperationsDatabase createAutoDeployOperationsDatabase(
            ILaunchConfiguration configuration) {
      return new DebuggerAutoDeployOperationsDatabase(configuration);
   }

}
