/*
 * Supplies the launch dialog tabs for a remote Java debug configuration with deployment: the
 * standard connect, source lookup and common tabs, followed by an auto-deploy tab.
 */
package com.vmware.vide.jdt.debug;

import com.vmware.vide.deploy.debug.ui.AutoDeployTab;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaConnectTab;

public class RemoteJavaLaunchWithDeploymentTabGroup extends
         AbstractLaunchConfigurationTabGroup {

   @Override
   public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
      // Array order is the order the tabs appear in the dialog.
      ILaunchConfigurationTab[] tabs = { new JavaConnectTab(),
               new SourceLookupTab(), new CommonTab(), new AutoDeployTab() };
      setTabs(tabs);
   }

}
