/*
 * Single-instance factory that obtains the repository service implementation through the Eclipse
 * extension registry. createVMWBRepositoryService scans every configuration element of every
 * extension of the service extension point, instantiates its class attribute, and returns the
 * first object implementing IVMWBRepositoryService. Elements whose class fails to instantiate or
 * has the wrong type are logged as errors and skipped. It returns null when the extension point is
 * absent or no element qualifies.
 */
package com.vmware.vide.vmwbrepository.service.api;

import com.vmware.vide.vmwbrepository.service.Activator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public enum VMWBRepositoryService {

   INSTANCE;

   /**
    * Read from the activator when the enum constant is initialised, so Activator.getDefault() must
    * already return a plug-in at first use.
    */
   private final ILog logger = Activator.getDefault().getLog();

   public IVMWBRepositoryService createVMWBRepositoryService() {

      IVMWBRepositoryService vmwbRepositoryService;
      IExtensionPoint extensionPoint =
            Platform.getExtensionRegistry().getExtensionPoint(
                  "com.vmware.vide.vmwbrepository.service.VMWBRepositoryService");
      if (extensionPoint != null) {
         for (IExtension ext : extensionPoint.getExtensions()) {
            for (IConfigurationElement ce : ext.getConfigurationElements()) {
               try {
                  // Each call creates a new instance, so repeated factory calls do not share one
                  // service object.
                  Object o = ce.createExecutableExtension("class");
                  if (o instanceof IVMWBRepositoryService) {
                     vmwbRepositoryService = (IVMWBRepositoryService) o;
                     return vmwbRepositoryService;
                  } else {
                     logger
                           .log(new Status(
                                 IStatus.ERROR,
                                 "com.vmware.vide.vmwbrepository.service",
                                 "The specified class does not implement "
                                       + IVMWBRepositoryService.class.getName()));
                  }
               } catch (CoreException e) {
                  logger.log(new Status(IStatus.ERROR, "com.vmware.vide.vmwbrepository.service",
                        "Failed to create the VMWB repository service", e));
               }
            }
         }
      }

      return null;
   }
}
