/*
 * Serves a remote systems view with lists of virtual machines, SCSI LUNs, host bus adapters,
 * datastores, virtual switches and physical NICs, read through the vim25 API and each wrapped in a
 * model element bound to the resources subsystem. initService must run first: it takes the service
 * instance from the connector, looks up and caches the host, resolves the subsystem, and registers
 * a property filter on the name and power state of every virtual machine before starting a
 * background job. That job polls the property collector and patches the virtual machine list
 * cached on the subsystem's VM filter reference, firing change events so the view refreshes.
 * uninitService cancels the wait, destroys the filter, stops the job and drops the shared
 * references. A remote failure in the job or in any list query is reported to the connector as a
 * lost session.
 */
package com.vmware.vide.rse.service;

import com.vmware.vide.rse.RSEResources;
import com.vmware.vide.rse.connector.ResourcesConnectorService;
import com.vmware.vide.rse.model.DataStoreElement;
import com.vmware.vide.rse.model.HBAElement;
import com.vmware.vide.rse.model.LunElement;
import com.vmware.vide.rse.model.PNicElement;
import com.vmware.vide.rse.model.VSwitchElement;
import com.vmware.vide.rse.model.VirtualMachineElement;
import com.vmware.vide.rse.subsystems.ResourcesSubSystem;
import com.vmware.vide.rse.util.RSEHelper;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RequestCanceled;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.PropertyFilter;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.events.SystemResourceChangeEvent;
import org.eclipse.rse.core.filters.ISystemFilter;
import org.eclipse.rse.core.filters.ISystemFilterPool;
import org.eclipse.rse.core.filters.ISystemFilterPoolReferenceManager;
import org.eclipse.rse.core.filters.ISystemFilterReference;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.core.model.SystemChildrenContentsType;
import org.eclipse.rse.services.AbstractService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

public class vIDESDKService extends AbstractService implements ISDKService {

   /**
    * Property paths requested by the filter and matched against change names in the job;
    * MONITER_VM is both the filtered type and the only managed object type the job acts on.
    */
   private final static String PROPERTY_NAME = "name";
   private final static String PROPERTY_POWERSTATE = "runtime.powerState";
   private final static String MONITER_VM = "VirtualMachine";

   /**
    * Set at construction; it supplies the service instance and receives lost-session reports.
    */
   private ResourcesConnectorService connector;
   private ServiceInstance serviceInstance;
   /**
    * Cached host used directly by the storage and network list getters; if it is still null, those
    * getters fail inside their try and return empty arrays.
    */
   private HostSystem hostSystem;
   private ResourcesSubSystem subsystem;
   private PropertyMonitor eventMonitor;

   /**
    * Both stay null until initService succeeds. collector is cleared again when the job sees a
    * remote failure, which makes uninitService skip the cancel and the filter destroy.
    */
   private PropertyCollector collector;
   private PropertyFilter filter;

   /**
    * Background job that turns property collector updates into edits of the cached VM filter
    * contents; it reads collector, serviceInstance and subsystem from the enclosing service.
    */
   class PropertyMonitor extends Job {

      public PropertyMonitor(String name) {
         super(name);
      }

      @Override
      protected IStatus run(IProgressMonitor monitor) {
         String version = "";
         do {
            try {
               WaitOptions waitOptions = new WaitOptions();
               // A zero wait makes each call return at once, with null when nothing changed, so
               // the loop polls, a second apart while nothing changes, until the job is cancelled.
               waitOptions.maxWaitSeconds = 0;
               UpdateSet update =
                  collector.waitForUpdatesEx(version, waitOptions);
               if (update != null && update.getFilterSet() != null) {
                  version = update.getVersion();
                  handleUpdate(update);
               } else {
                  Thread.sleep(1000);
               }
            } catch (Exception e) {
               // Checked first so that a cancelled wait, as uninitService requests, ends the loop
               // quietly; any other remote failure marks the session lost and also ends the loop.
               if (e instanceof RequestCanceled) {
                  break;
               } else if (e instanceof RemoteException) {
                  e.printStackTrace();
                  collector = null;
                  connector.handleSessionLost();
                  break;
               }
               // Other exceptions, including an interrupted sleep, are printed and the loop
               // retries at once without sleeping.
               e.printStackTrace();
            }
         } while (!monitor.isCanceled());

         // Returns OK even after a lost session, so the job itself never reports failure.
         return Status.OK_STATUS;
      }

      /**
       * Walks every filter set and then every object update in the batch, handing each to
       * handleObjectUpdate in the order received.
       */
      private void handleUpdate(UpdateSet update) {
         ISystemFilterReference ref = getFilterReference(RSEResources.VMList_FilterType);
         // Updates are dropped while there is no VM filter or it has no cached contents, so no
         // element list is built here.
         if (ref == null
            || ref.getContents(SystemChildrenContentsType.getInstance()) == null) {
            return;
         }
         PropertyFilterUpdate[] filterUpdates = update.getFilterSet();
         for (PropertyFilterUpdate pfu : filterUpdates) {
            ObjectUpdate[] objectUpdates = pfu.getObjectSet();
            for (ObjectUpdate ou : objectUpdates) {
               handleObjectUpdate(ou, ref);
            }
         }
      }

      /**
       * For an enter or leave, replaces the filter's cached contents with a new array rather than
       * editing it in place. It then fires a resource change event naming the affected element and
       * the filter reference, so the view refreshes that node.
       */
      private void handleObjectUpdate(ObjectUpdate oUpdate,
         ISystemFilterReference ref) {
         ManagedObjectReference mor = oUpdate.getObj();
         // Updates for any other managed object type are ignored.
         if (mor == null || !mor.getType().equals(MONITER_VM)) {
            return;
         }
         ISystemRegistry registry = RSECorePlugin.getTheSystemRegistry();
         Object[] objects =
            ref.getContents(SystemChildrenContentsType.getInstance());
         if (oUpdate.getKind() == ObjectUpdateKind.enter) {
            ManagedObject mo =
               MorUtil.createExactManagedObject(
                  serviceInstance.getServerConnection(), mor);
            if (!(mo instanceof VirtualMachine)) {
               return;
            }
            VirtualMachineElement object =
               new VirtualMachineElement((VirtualMachine) mo, subsystem);
            // Appends at the end: with three cached elements, the new array has length four and
            // the new VM sits at index 3.
            VirtualMachineElement[] vList =
               new VirtualMachineElement[objects.length + 1];
            System.arraycopy(objects, 0, vList, 0, objects.length);
            vList[objects.length] = object;
            ref.setContents(SystemChildrenContentsType.getInstance(), vList);
            registry.fireEvent(new SystemResourceChangeEvent(object,
               50, ref));
         } else if (oUpdate.getKind() == ObjectUpdateKind.leave) {
            // Only the first element whose reference matches is removed; if none matches, the
            // contents stay unchanged and no event fires.
            for (int i = 0; i < objects.length; i++) {
               if (objects[i] instanceof VirtualMachineElement
                  && ((VirtualMachineElement) objects[i]).getVirtualMachine()
                     .getMOR().equals(mor)) {
                  VirtualMachineElement[] list2 =
                     new VirtualMachineElement[objects.length - 1];
                  System.arraycopy(objects, 0, list2, 0, i);
                  // Example: five elements with the match at i = 2 copy indices 0–1, then copy
                  // indices 3–4 into positions 2–3 of a four-element array.
                  System.arraycopy(objects, i + 1, list2, i, objects.length - i
                     - 1);
                  ref.setContents(SystemChildrenContentsType.getInstance(),
                     list2);
                  registry.fireEvent(new SystemResourceChangeEvent(objects[i],
                     55, ref));
                  break;
               }
            }
         } else if (oUpdate.getKind() == ObjectUpdateKind.modify) {
            // Updates the matching element in place; the array itself stays the same, so only the
            // event tells the view to redraw it.
            for (Object object : objects) {
               if (object instanceof VirtualMachineElement
                  && ((VirtualMachineElement) object).getVirtualMachine()
                     .getMOR().equals(mor)) {
                  VirtualMachineElement elem = (VirtualMachineElement) object;
                  PropertyChange[] pcs = oUpdate.getChangeSet();
                  // Only the two requested properties are applied. A power state of another type
                  // or a null name is skipped, yet the event still fires.
                  for (PropertyChange pc : pcs) {
                     String name = pc.getName();
                     Object value = pc.getVal();
                     if (name.equals(PROPERTY_POWERSTATE)
                        && value instanceof VirtualMachinePowerState) {
                        elem.setPowerState((VirtualMachinePowerState) value);
                     } else if (name.equals(PROPERTY_NAME)
                        && value != null) {
                        elem.setName(value.toString());
                     }

                  }
                  registry
                     .fireEvent(new SystemResourceChangeEvent(object,
                        82, ref));
                  break;
               }
            }
         }
      }

      /**
       * Returns the reference for the first filter whose type equals the given string, searching
       * the subsystem's referenced pools in order, or null when none does. The local filter
       * variable shadows the service's PropertyFilter field.
       */
      private ISystemFilterReference getFilterReference(String type) {
         ISystemFilterPoolReferenceManager manager =
            subsystem.getFilterPoolReferenceManager();

         ISystemFilter filter = null;
         ISystemFilter[] filters = null;

         ISystemFilterPool[] pools = manager.getReferencedSystemFilterPools();
         for (int i = 0; i < pools.length; i++) {
            filters = pools[i].getFilters();
            for (ISystemFilter filter2 : filters) {
               filter = filter2;
               if (filter.getType().equals(type)) {
                  return manager.getSystemFilterReference(subsystem, filter);
               }
            }
         }

         return null;
      }
   }

   /**
    * Only stores the connector; every other field stays null until initService runs.
    */
   public vIDESDKService(ResourcesConnectorService conn) {
      super();
      connector = conn;
   }

   @Override
   public void initService(IProgressMonitor monitor)
      throws SystemMessageException {
      // Reads the connector's current service instance; every remote call below depends on it.
      serviceInstance = connector.getServiceInstance();
      try {
         // A failed host lookup is only printed, leaving hostSystem null; getHostSystem retries
         // the lookup on its next call.
         hostSystem = getHostSystem();
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Create property spec
      PropertySpec pSpec = new PropertySpec();
      // Requests just the two named properties rather than all of them.
      pSpec.setAll(new Boolean(false));
      pSpec.setPathSet(new String[] { PROPERTY_NAME, PROPERTY_POWERSTATE });
      pSpec.setType(MONITER_VM);
      // create object spec
      ObjectSpec oSpec = new ObjectSpec();
      oSpec.setObj(serviceInstance.getRootFolder().getMOR());
      // Skip leaves the root folder itself out of the results, while the full traversal spec walks
      // from it to every VM in the inventory.
      oSpec.setSkip(new Boolean(true));
      oSpec.setSelectSet(PropertyCollectorUtil.buildFullTraversal());

      // Resolved before the job starts because the job's filter lookup and its new elements both
      // use it.
      subsystem = RSEHelper.getResourcesSubSystem(connector.getHost());

      PropertyFilterSpec fSpec = new PropertyFilterSpec();
      fSpec.setPropSet(new PropertySpec[] { pSpec });
      fSpec.setObjectSet(new ObjectSpec[] { oSpec });
      try {
         collector = serviceInstance.getPropertyCollector();
         // If the collector or the filter cannot be set up, collector is cleared and the monitor
         // is not started. No VM list updates then arrive, and uninitService skips the collector
         // calls.
         filter = collector.createFilter(fSpec, true);
         eventMonitor = new PropertyMonitor("Event Linstener");
         // As a system job, it is kept out of the progress views.
         eventMonitor.setSystem(true);
         eventMonitor.schedule();

      } catch (Exception e) {
         if (collector != null) {
            collector = null;
         }
         e.printStackTrace();
      }

   }

   @Override
   public void uninitService(IProgressMonitor monitor) {
      try {
         if (collector != null) {
            // Cancelling the pending wait lets the job's loop end; destroying the filter stops
            // change collection for it.
            collector.cancelWaitForUpdates();
            if (filter != null) {
               filter.destroyPropertyFilter();
            }
         }
      } catch (Exception e) {
         // ignored on shutdown
      }
      if (eventMonitor != null) {
         // Cancelling the job also sets the monitor's cancelled flag that the loop checks.
         eventMonitor.cancel();
      }
      // collector, filter and connector are kept; a later initService sets the first two again.
      serviceInstance = null;
      hostSystem = null;
      subsystem = null;
   }

   @Override
   public HostSystem getHostSystem() throws InvalidProperty, RuntimeFault,
      RemoteException {
      // Lazy lookup that searches the whole inventory from the root folder and caches the first
      // HostSystem found. With none found, it returns null and searches again on the next call;
      // remote faults propagate to the caller.
      if (hostSystem == null) {
         ManagedEntity[] hosts =
            new InventoryNavigator(serviceInstance.getRootFolder())
               .searchManagedEntities(
                  new String[][] {
                     { "HostSystem", PROPERTY_NAME } }, true);
         if (hosts != null && hosts.length > 0) {
            hostSystem = (HostSystem) hosts[0];
         }
      }
      return hostSystem;
   }

   @Override
   public VirtualMachineElement[] getVirtualMachineList() {
      // Always returns an array, which is empty when the search fails or finds nothing; a remote
      // failure is also reported as a lost session. Each found entity is cast to VirtualMachine
      // and wrapped with the subsystem.
      ManagedEntity[] vms = null;
      try {
         vms =
            new InventoryNavigator(serviceInstance.getRootFolder())
               .searchManagedEntities(
                  new String[][] { { RSEResources.TypeInfo_VirtualMachine, PROPERTY_NAME } }, true);
      } catch (Exception e) {
         if (e instanceof RemoteException) {
            connector.handleSessionLost();
         }
         e.printStackTrace();
      }
      List<VirtualMachineElement> vmList = new ArrayList<VirtualMachineElement>();
      if (vms != null) {
         for (int i = 0; i < vms.length; i++) {
            vmList.add(new VirtualMachineElement((VirtualMachine) vms[i],
               subsystem));
         }
      }

      return vmList.toArray(new VirtualMachineElement[vmList.size()]);
   }

   @Override
   public LunElement[] getSCSILunList() {
      // Reads LUNs from the cached host's storage configuration. A missing host or configuration
      // throws inside the try, so the result is an empty array.
      ScsiLun[] scsiLuns = null;
      try {
         scsiLuns = hostSystem.getConfig().getStorageDevice().getScsiLun();
      } catch (Exception e) {
         if (e instanceof RemoteException) {
            connector.handleSessionLost();
         }
         e.printStackTrace();
      }
      List<LunElement> lunList = new ArrayList<LunElement>();
      if (scsiLuns != null) {
         for (int i = 0; i < scsiLuns.length; i++) {
            lunList.add(new LunElement(scsiLuns[i], subsystem));
         }
      }

      return lunList.toArray(new LunElement[lunList.size()]);
   }

   @Override
   public HBAElement[] getHBAList() {
      // Follows the same pattern as getSCSILunList, over the host bus adapters of the same storage
      // configuration.
      HostHostBusAdapter[] hbas = null;
      try {
         hbas = hostSystem.getConfig().getStorageDevice().getHostBusAdapter();
      } catch (Exception e) {
         if (e instanceof RemoteException) {
            connector.handleSessionLost();
         }
         e.printStackTrace();
      }
      List<HBAElement> hbaList = new ArrayList<HBAElement>();
      if (hbas != null) {
         for (int i = 0; i < hbas.length; i++) {
            hbaList.add(new HBAElement(hbas[i], subsystem));
         }
      }

      return hbaList.toArray(new HBAElement[hbaList.size()]);
   }

   @Override
   public DataStoreElement[] getDataStoreList() {
      // Lists the datastores attached to the cached host, returning an empty array on any failure.
      Datastore[] dataStores = null;
      try {
         dataStores = hostSystem.getDatastores();
      } catch (Exception e) {
         if (e instanceof RemoteException) {
            connector.handleSessionLost();
         }
         e.printStackTrace();
      }
      List<DataStoreElement> dsList = new ArrayList<DataStoreElement>();
      if (dataStores != null) {
         for (int i = 0; i < dataStores.length; i++) {
            dsList.add(new DataStoreElement(dataStores[i], subsystem));
         }
      }

      return dsList.toArray(new DataStoreElement[dsList.size()]);
   }

   @Override
   public VSwitchElement[] getVSwtichList() {
      // Reads virtual switches from the host's network system. Any failure yields an empty array,
      // and a remote failure also marks the session lost.
      HostVirtualSwitch[] vses = null;
      try {
         HostNetworkSystem hns = hostSystem.getHostNetworkSystem();
         vses = hns.getNetworkInfo().getVswitch();
      } catch (Exception e) {
         if (e instanceof RemoteException) {
            connector.handleSessionLost();
         }
         e.printStackTrace();
      }
      List<VSwitchElement> vsList = new ArrayList<VSwitchElement>();
      if (vses != null) {
         for (int i = 0; i < vses.length; i++) {
            vsList.add(new VSwitchElement(vses[i], subsystem));
         }
      }

      return vsList.toArray(new VSwitchElement[vsList.size()]);
   }

   @Override
   public PNicElement[] getPNicList() {
      // Reads physical NICs from the same network information as getVSwtichList, with the same
      // failure handling.
      PhysicalNic[] pnics = null;
      try {
         HostNetworkSystem hns = hostSystem.getHostNetworkSystem();
         pnics = hns.getNetworkInfo().getPnic();
      } catch (Exception e) {
         if (e instanceof RemoteException) {
            connector.handleSessionLost();
         }
         e.printStackTrace();
      }
      List<PNicElement> pnicList = new ArrayList<PNicElement>();
      if (pnics != null) {
         for (int i = 0; i < pnics.length; i++) {
            pnicList.add(new PNicElement(pnics[i], subsystem));
         }
      }

      return pnicList.toArray(new PNicElement[pnicList.size()]);
   }
}
