/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.subsystems;

import org.eclipse.rse.core.model.IHost;

/** Makes the subsystems of one kind for the hosts of its system types. */
public interface ISubSystemConfiguration {
   String getId();

   String getName();

   /** The system type ids it applies to. */
   String[] getSystemTypeIds();

   ISubSystem createSubSystem(IHost host);

   IConnectorService getConnectorService(IHost host);

   void setConnectorService(IHost host, IConnectorService connectorService);

   /** Whether its subsystems show their filters as children. */
   boolean supportsFilters();
}
