/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.subsystems;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.rse.core.filters.ISystemFilterPoolReferenceManager;
import org.eclipse.rse.core.filters.SystemFilterPoolReferenceManager;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.services.clientserver.messages.SystemMessage;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/** Base class of subsystems. */
public abstract class SubSystem implements ISubSystem {
   protected IHost _host;
   private IConnectorService connectorService;
   private ISubSystemConfiguration configuration;
   private final SystemFilterPoolReferenceManager filterPoolReferenceManager = new SystemFilterPoolReferenceManager();

   protected SubSystem(IHost host, IConnectorService connectorService) {
      _host = host;
      setConnectorService(connectorService);
   }

   public String getName() {
      return configuration == null ? getClass().getSimpleName() : configuration.getName();
   }

   public IHost getHost() {
      return _host;
   }

   public IConnectorService getConnectorService() {
      return connectorService;
   }

   public void setConnectorService(IConnectorService connectorService) {
      this.connectorService = connectorService;
      if (connectorService != null) {
         connectorService.registerSubSystem(this);
      }
   }

   public ISubSystemConfiguration getSubSystemConfiguration() {
      return configuration;
   }

   public void setSubSystemConfiguration(ISubSystemConfiguration configuration) {
      this.configuration = configuration;
   }

   public String getUserId() {
      return connectorService == null ? null : connectorService.getUserId();
   }

   public boolean isConnected() {
      return connectorService != null && connectorService.isConnected();
   }

   public void connect(IProgressMonitor monitor, boolean forcePrompt) throws Exception {
      IConnectorService cs = getConnectorService();
      if (cs.isConnected()) {
         return;
      }
      if (cs.supportsPassword()) {
         if (forcePrompt) {
            cs.acquireCredentials(true);
         } else if (!cs.hasPassword(true) && !promptForPassword(false) && !cs.hasPassword(true)) {
            throw new SystemMessageException(new SystemMessage("No password given for " + getUserId() + "@"
                                                               + _host.getHostName(), null));
         }
      }
      cs.connect(monitor == null ? new NullProgressMonitor() : monitor);
   }

   public void disconnect() throws Exception {
      getConnectorService().disconnect(new NullProgressMonitor());
   }

   public boolean promptForPassword() throws Exception {
      return promptForPassword(false);
   }

   /** Makes sure the connector service has a password, asking the user if none is known. */
   public boolean promptForPassword(boolean savePW) throws Exception {
      getConnectorService().acquireCredentials(false);
      return getConnectorService().hasPassword(false);
   }

   /** Called after the connector service connected. */
   public void initializeSubSystem(IProgressMonitor monitor) throws SystemMessageException {
   }

   /** Called before the connector service disconnects. */
   public void uninitializeSubSystem(IProgressMonitor monitor) {
   }

   public ISystemFilterPoolReferenceManager getFilterPoolReferenceManager() {
      return filterPoolReferenceManager;
   }

   public Object[] resolveFilterString(String filterString, IProgressMonitor monitor) throws Exception {
      if (!isConnected()) {
         connect(monitor, false);
      }
      return internalResolveFilterString(filterString, monitor == null ? new NullProgressMonitor() : monitor);
   }

   protected Object[] internalResolveFilterString(String filterString, IProgressMonitor monitor) throws Exception {
      return new Object[0];
   }

   public <T> T getAdapter(Class<T> adapter) {
      if (adapter.isInstance(this)) {
         return adapter.cast(this);
      }
      return Platform.getAdapterManager().getAdapter(this, adapter);
   }

   @Override
   public String toString() {
      return getName();
   }
}
