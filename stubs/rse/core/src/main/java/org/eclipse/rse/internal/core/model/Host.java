/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.core.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.IPropertySet;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.ISubSystem;

/** A connection of the system registry. */
public class Host implements IHost {
   private final SystemRegistry registry;
   private final IRSESystemType systemType;
   private String aliasName;
   private String hostName;
   private String description = "";
   private String defaultUserId;
   private final List<ISubSystem> subSystems = new ArrayList<ISubSystem>();
   private final Map<String, IPropertySet> propertySets = new LinkedHashMap<String, IPropertySet>();

   Host(SystemRegistry registry, IRSESystemType systemType, String aliasName, String hostName) {
      this.registry = registry;
      this.systemType = systemType;
      this.aliasName = aliasName;
      this.hostName = hostName;
   }

   public String getAliasName() {
      return aliasName;
   }

   public void setAliasName(String aliasName) {
      this.aliasName = aliasName;
   }

   public String getName() {
      return aliasName;
   }

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description == null ? "" : description;
   }

   public IRSESystemType getSystemType() {
      return systemType;
   }

   public String getDefaultUserId() {
      return defaultUserId;
   }

   public void setDefaultUserId(String userId) {
      defaultUserId = userId;
   }

   public synchronized ISubSystem[] getSubSystems() {
      return subSystems.toArray(new ISubSystem[subSystems.size()]);
   }

   synchronized void addSubSystem(ISubSystem ss) {
      subSystems.add(ss);
   }

   public IConnectorService[] getConnectorServices() {
      List<IConnectorService> list = new ArrayList<IConnectorService>();
      for (ISubSystem ss : getSubSystems()) {
         IConnectorService cs = ss.getConnectorService();
         if (cs != null && !list.contains(cs)) {
            list.add(cs);
         }
      }
      return list.toArray(new IConnectorService[list.size()]);
   }

   public synchronized IPropertySet getPropertySet(String name) {
      return propertySets.get(name);
   }

   public synchronized IPropertySet[] getPropertySets() {
      return propertySets.values().toArray(new IPropertySet[propertySets.size()]);
   }

   public synchronized void addPropertySet(IPropertySet set) {
      propertySets.put(set.getName(), set);
   }

   public void commit() {
      registry.save();
   }

   public <T> T getAdapter(Class<T> adapter) {
      if (adapter.isInstance(this)) {
         return adapter.cast(this);
      }
      return Platform.getAdapterManager().getAdapter(this, adapter);
   }

   @Override
   public String toString() {
      return aliasName;
   }
}
