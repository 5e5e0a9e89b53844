/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.subsystems;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.filters.ISystemFilterPoolReferenceManager;
import org.eclipse.rse.core.model.IHost;

/** One kind of access to a host (files, terminals, ...) over a connector service. */
public interface ISubSystem extends IAdaptable {
   String getName();

   IHost getHost();

   IConnectorService getConnectorService();

   ISubSystemConfiguration getSubSystemConfiguration();

   String getUserId();

   boolean isConnected();

   /** Connects the connector service; forcePrompt asks the user for credentials even if some are known. */
   void connect(IProgressMonitor monitor, boolean forcePrompt) throws Exception;

   void disconnect() throws Exception;

   ISystemFilterPoolReferenceManager getFilterPoolReferenceManager();

   /** The remote objects a filter string stands for (connects first if needed). */
   Object[] resolveFilterString(String filterString, IProgressMonitor monitor) throws Exception;
}
