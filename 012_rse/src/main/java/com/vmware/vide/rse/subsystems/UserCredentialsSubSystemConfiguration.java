/*
 * Builds the user credentials subsystem for each host. Each subsystem gets its own
 * UserCredentialsService, which starts when the subsystem initialises and stops when it
 * uninitialises. Connectors are cached per host, so subsystems of the same host share one
 * UserCredentialsConnectorService. The subsystem has no filters.
 */
package com.vmware.vide.rse.subsystems;

import com.vmware.vide.rse.connector.UserCredentialsConnectorService;
import com.vmware.vide.rse.service.UserCredentialsService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.SubSystem;
import org.eclipse.rse.core.subsystems.SubSystemConfiguration;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/**
 * The user credentials subsystem of Windows hosts, over a UserCredentialsConnectorService.
 */
public class UserCredentialsSubSystemConfiguration extends SubSystemConfiguration {
   /**
    * Only added to here. Lookup relies on IHost equality.
    */
   private final Map<IHost, UserCredentialsConnectorService> connectors = new HashMap<IHost, UserCredentialsConnectorService>();

   @Override
   public ISubSystem createSubSystemInternal(IHost host) {
      // A new service per subsystem, captured by the anonymous subclass. It is final so the inner
      // methods can use it.
      final UserCredentialsService service = new UserCredentialsService();
      return new SubSystem(host, getConnectorService(host)) {
         @Override
         public void initializeSubSystem(IProgressMonitor monitor) throws SystemMessageException {
            service.initService(monitor);
         }

         @Override
         public void uninitializeSubSystem(IProgressMonitor monitor) {
            service.uninitService(monitor);
         }
      };
   }

   @Override
   public synchronized IConnectorService getConnectorService(IHost host) {
      UserCredentialsConnectorService connector = connectors.get(host);
      if (connector == null) {
         connector = new UserCredentialsConnectorService(host);
         connectors.put(host, connector);
      }
      return connector;
   }

   @Override
   public boolean supportsFilters() {
      // Without filters the subsystem has no filter pools to resolve.
      return false;
   }
}
