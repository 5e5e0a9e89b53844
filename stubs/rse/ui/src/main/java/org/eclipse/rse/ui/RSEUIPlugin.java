/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.rse.core.subsystems.AbstractConnectorService;
import org.eclipse.rse.internal.ui.view.PasswordPrompt;
import org.eclipse.rse.internal.ui.view.RemoteFileAdapter;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.osgi.framework.BundleContext;

/** Activator of the UI bundle: asks for passwords and shows remote files in views. */
public class RSEUIPlugin extends SystemBasePlugin {
   public static final String PLUGIN_ID = "org.eclipse.rse.ui";
   private static RSEUIPlugin plugin;

   @Override
   public void start(BundleContext context) throws Exception {
      super.start(context);
      plugin = this;
      AbstractConnectorService.setCredentialsPrompt(new PasswordPrompt());
      Platform.getAdapterManager().registerAdapters(new RemoteFileAdapter.Factory(), IRemoteFile.class);
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      AbstractConnectorService.setCredentialsPrompt(null);
      plugin = null;
      super.stop(context);
   }

   public static RSEUIPlugin getDefault() {
      return plugin;
   }
}
