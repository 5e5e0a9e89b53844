/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.subsystems.files.core.servicesubsystem;

import org.eclipse.rse.core.filters.ISystemFilterPool;
import org.eclipse.rse.core.filters.SystemFilter;
import org.eclipse.rse.core.filters.SystemFilterPool;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.SubSystemConfiguration;
import org.eclipse.rse.services.files.IFileService;

/** Makes file subsystems over the file service of createFileService, with "My Home" and "Root" filters. */
public abstract class FileServiceSubSystemConfiguration extends SubSystemConfiguration {

   public abstract IFileService createFileService(IHost host);

   @Override
   public ISubSystem createSubSystemInternal(IHost host) {
      return new FileServiceSubSystem(host, getConnectorService(host), createFileService(host));
   }

   @Override
   protected ISystemFilterPool createDefaultFilterPool(IHost host) {
      return new SystemFilterPool("Files", new SystemFilter("My Home", "folder", "~"),
                                  new SystemFilter("Root", "folder", "/"));
   }
}
