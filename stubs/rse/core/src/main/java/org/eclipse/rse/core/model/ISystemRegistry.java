/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.model;

import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.events.ISystemResourceChangeEvent;
import org.eclipse.rse.core.events.ISystemResourceChangeListener;
import org.eclipse.rse.core.subsystems.ISubSystemConfiguration;

/** The connections of the workspace. */
public interface ISystemRegistry {
   /** All connections, the local one first. */
   IHost[] getHosts();

   IHost getLocalHost();

   /** The connection with that alias name, or null. */
   IHost getHost(String aliasName);

   /** Creates, saves and announces a connection; its subsystems come from the matching configurations. */
   IHost createHost(IRSESystemType systemType, String aliasName, String hostName, String description) throws Exception;

   void deleteHost(IHost host);

   /** The subsystem configurations that apply to a system type, in priority order. */
   ISubSystemConfiguration[] getSubSystemConfigurationsBySystemType(IRSESystemType systemType);

   void addSystemResourceChangeListener(ISystemResourceChangeListener listener);

   void removeSystemResourceChangeListener(ISystemResourceChangeListener listener);

   void fireEvent(ISystemResourceChangeEvent event);
}
