/*
 * Creates the resources subsystem for each host and gives it that host's vSphere API connector. It
 * wraps the connector in a vIDESDKService that the subsystem queries. Connectors are cached per
 * host, so every call for the same host returns one shared instance. The default filter pool holds
 * one filter per inventory list. Each filter carries its list-type constant as both type and
 * string, so that ResourcesSubSystem and the adapter factory's icon choice can recognise it.
 */
package com.vmware.vide.rse.subsystems;

import com.vmware.vide.rse.RSEResources;
import com.vmware.vide.rse.connector.ResourcesConnectorService;
import com.vmware.vide.rse.service.vIDESDKService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rse.core.filters.ISystemFilterPool;
import org.eclipse.rse.core.filters.SystemFilter;
import org.eclipse.rse.core.filters.SystemFilterPool;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.SubSystemConfiguration;

/**
 * Configuration of the resources subsystem (id vide.rse.subsystem.resources): one vSphere API
 * connector per host, and one filter per inventory list.
 */
public class ResourcesSubSystemConfiguration extends SubSystemConfiguration {
   /**
    * Keyed by IHost equality. Entries are only added, and nothing in this class removes them.
    */
   private final Map<IHost, ResourcesConnectorService> connectors = new HashMap<IHost, ResourcesConnectorService>();

   @Override
   public ISubSystem createSubSystemInternal(IHost host) {
      // The cast holds because getConnectorService below only ever creates
      // ResourcesConnectorService instances.
      ResourcesConnectorService connector = (ResourcesConnectorService) getConnectorService(host);
      return new ResourcesSubSystem(host, connector, new vIDESDKService(connector));
   }

   @Override
   public synchronized IConnectorService getConnectorService(IHost host) {
      ResourcesConnectorService connector = connectors.get(host);
      if (connector == null) {
         connector = new ResourcesConnectorService(host);
         connectors.put(host, connector);
      }
      return connector;
   }

   @Override
   protected ISystemFilterPool createDefaultFilterPool(IHost host) {
      // Each filter passes the same list-type constant twice, so the type used for its icon and
      // the string resolved by the subsystem always agree.
      return new SystemFilterPool("Resources",
         new SystemFilter("Virtual Machines", RSEResources.VMList_FilterType, RSEResources.VMList_FilterType),
         new SystemFilter("SCSI LUNs", RSEResources.LUNList_FilterType, RSEResources.LUNList_FilterType),
         new SystemFilter("Storage Adapters", RSEResources.HBAList_FilterType, RSEResources.HBAList_FilterType),
         new SystemFilter("Datastores", RSEResources.DSList_FilterType, RSEResources.DSList_FilterType),
         new SystemFilter("Virtual Switches", RSEResources.VSwitchList_FilterType, RSEResources.VSwitchList_FilterType),
         new SystemFilter("Physical NICs", RSEResources.PNicList_FilterType, RSEResources.PNicList_FilterType));
   }
}
