package com.vmware.vide.utils.resource;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * This is an Eclipse variable resolver that will resolve a variable named
 * <code>resolvePluginDir</code> with one argument that is the plugin id to a
 * directory. The output will be the absolute path to a directory that the bundle
 * of the same name refers to.
 * <p>
 * Usage example:<br/>
 * <code>${resolvePluginDir:id.of.the.plugin}</code>
 * </p>
 */
public class PluginDirDynamicVariableResolver implements IDynamicVariableResolver {

   public static final String NAME = "resolvePluginDir"; //$NON-NLS-1$

   @SuppressWarnings("boxing")
    @Override
   public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
      // The variable has no default, so "${resolvePluginDir}" without an id arrives here with a
      // null argument and fails instead of resolving some bundle.
      if (argument == null) {
         throw new CoreException(new Status(IStatus.ERROR, "com.vmware.vide.utils", //$NON-NLS-1$
               "resolvePluginDir variable requires an argument that is the plugin id to resolve to a directory or file.")); //$NON-NLS-1$
      }
      
      try {
         File pluginDir = ResourceUtils.getBundleFile(argument);
         return pluginDir.getAbsolutePath();
      }
      catch (IOException e) {
         // An unknown bundle id or a missing bundle directory is rewrapped here, so the variable
         // manager reports it as an ordinary resolution error.
         throw new CoreException(new Status(IStatus.ERROR, "com.vmware.vide.utils", e.getMessage())); //$NON-NLS-1$
      }
   }
}
