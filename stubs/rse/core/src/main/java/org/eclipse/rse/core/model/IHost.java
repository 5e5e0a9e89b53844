/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.model;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.ISubSystem;

/** A connection to a remote system: its names, system type, subsystems and saved properties. */
public interface IHost extends IAdaptable {
   /** The unique connection name. */
   String getAliasName();

   void setAliasName(String aliasName);

   /** Same as the alias name. */
   String getName();

   String getHostName();

   void setHostName(String hostName);

   String getDescription();

   void setDescription(String description);

   IRSESystemType getSystemType();

   /** The user id set for this connection, or null to use the system type's default. */
   String getDefaultUserId();

   void setDefaultUserId(String userId);

   ISubSystem[] getSubSystems();

   /** The connector services of the subsystems, each once, in subsystem order. */
   IConnectorService[] getConnectorServices();

   IPropertySet getPropertySet(String name);

   IPropertySet[] getPropertySets();

   void addPropertySet(IPropertySet set);

   /** Saves the connection and its property sets. */
   void commit();
}
