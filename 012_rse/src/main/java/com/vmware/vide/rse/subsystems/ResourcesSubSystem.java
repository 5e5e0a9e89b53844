/*
 * Backs the resources subsystem with an SDK service. Initialising and uninitialising the subsystem
 * start and stop that service. Resolving a filter matches its filter string against the list-type
 * constants of RSEResources. It returns the service's list for virtual machines, SCSI LUNs,
 * storage adapters, datastores, virtual switches or physical NICs.
 */
package com.vmware.vide.rse.subsystems;

import com.vmware.vide.rse.RSEResources;
import com.vmware.vide.rse.service.ISDKService;
import com.vmware.vim25.mo.HostSystem;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.SubSystem;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/**
 * The host's inventory through the SDK service: each filter string is one of the list types of
 * RSEResources (VMs, LUNs, HBAs, datastores, virtual switches, physical NICs).
 */
public class ResourcesSubSystem extends SubSystem implements IResourcesSubSystem {
   /**
    * Built by the configuration around the same connector this subsystem uses, so the lists come
    * through that connection.
    */
   private final ISDKService sdkService;

   public ResourcesSubSystem(IHost host, IConnectorService connectorService, ISDKService sdkService) {
      super(host, connectorService);
      this.sdkService = sdkService;
   }

   public ISDKService getSDKService() {
      return sdkService;
   }

   public HostSystem getHostSystem() throws Exception {
      return sdkService.getHostSystem();
   }

   @Override
   public void initializeSubSystem(IProgressMonitor monitor) throws SystemMessageException {
      // Runs when the subsystem connects, before any filter is resolved.
      sdkService.initService(monitor);
   }

   @Override
   public void uninitializeSubSystem(IProgressMonitor monitor) {
      sdkService.uninitService(monitor);
   }

   /**
    * The filter string is compared with the list-type constants, which the default filter pool
    * also uses as each filter's string.
    */
   @Override
   protected Object[] internalResolveFilterString(String filterString, IProgressMonitor monitor) throws Exception {
      if (RSEResources.VMList_FilterType.equals(filterString)) {
         return sdkService.getVirtualMachineList();
      } else if (RSEResources.LUNList_FilterType.equals(filterString)) {
         return sdkService.getSCSILunList();
      } else if (RSEResources.HBAList_FilterType.equals(filterString)) {
         return sdkService.getHBAList();
      } else if (RSEResources.DSList_FilterType.equals(filterString)) {
         return sdkService.getDataStoreList();
      } else if (RSEResources.VSwitchList_FilterType.equals(filterString)) {
         return sdkService.getVSwtichList();
      } else if (RSEResources.PNicList_FilterType.equals(filterString)) {
         return sdkService.getPNicList();
      }
      // An unrecognised filter string resolves to an empty list instead of an error.
      return new Object[0];
   }
}
