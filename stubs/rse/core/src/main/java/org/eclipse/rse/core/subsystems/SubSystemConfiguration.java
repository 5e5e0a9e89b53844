/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.subsystems;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.rse.core.filters.ISystemFilterPool;
import org.eclipse.rse.core.model.IHost;

/**
 * Base class of subsystem configurations, contributed through the extension point
 * org.eclipse.rse.core.subsystemConfigurations (attributes id, name, systemTypeIds, priority, class).
 */
public abstract class SubSystemConfiguration implements ISubSystemConfiguration, IExecutableExtension {
   private String id;
   private String name;
   private String[] systemTypeIds = new String[0];

   public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
      id = config.getAttribute("id");
      name = config.getAttribute("name");
      String types = config.getAttribute("systemTypeIds");
      if (types != null) {
         systemTypeIds = types.split("\\s*;\\s*");
      }
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name == null ? id : name;
   }

   public String[] getSystemTypeIds() {
      return systemTypeIds;
   }

   /** Makes the subsystem and gives it the default filter pool. */
   public ISubSystem createSubSystem(IHost host) {
      ISubSystem ss = createSubSystemInternal(host);
      if (ss instanceof SubSystem) {
         ((SubSystem) ss).setSubSystemConfiguration(this);
      }
      if (ss != null && supportsFilters()) {
         ss.getFilterPoolReferenceManager().addReferenceToSystemFilterPool(createDefaultFilterPool(host));
      }
      return ss;
   }

   public abstract ISubSystem createSubSystemInternal(IHost host);

   public abstract IConnectorService getConnectorService(IHost host);

   public void setConnectorService(IHost host, IConnectorService connectorService) {
   }

   public boolean supportsFilters() {
      return true;
   }

   /** The filters a new subsystem starts with; null for none. */
   protected ISystemFilterPool createDefaultFilterPool(IHost host) {
      return null;
   }

   @Override
   public String toString() {
      return getName();
   }
}
