/*
 * Opens a VNC viewer view for a running VM and connects it in a background job. run accepts only
 * two system type ids and a poweredOn VM. It opens a view keyed by the VM name, then schedules
 * ConnectVNC. That job reads the enabled flag and port from the VM's extra config, resolves the
 * host to connect to and starts the viewer.
 */
package com.vmware.vide.rse.ui.actions;

import com.vmware.vide.rse.connector.ResourcesConnectorService;
import com.vmware.vide.rse.model.VirtualMachineElement;
import com.vmware.vide.rse.ui.views.VNCViewerView;
import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.ui.actions.SystemBaseAction;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class LaunchRemoteDisplay extends SystemBaseAction {

   /**
    * The VM extra-config options that enable the VNC console and give its port.
    * ConfigureRemoteDisplay reads and writes the same keys.
    */
   public static final String VNC_ENABLED_KEY = "RemoteDisplay.vnc.enabled";
   public static final String VNC_PORT_KEY = "RemoteDisplay.vnc.port";

   public LaunchRemoteDisplay(String label, String tooltip, ImageDescriptor image, Shell parent) {
      super(label, tooltip, image, parent);
   }

   public void run() {
      Object object = getFirstSelection();
      if (object instanceof VirtualMachineElement) {
         VirtualMachineElement vmElement = (VirtualMachineElement) object;
         IHost host = vmElement.getSubSystem().getHost();

         // Only the esx and vc ids are accepted here; every other system type gets an error
         // dialog.
         if (!host.getSystemType().getId().equals("vide.rse.systemtype.esx")
             && !host.getSystemType().getId().equals("vide.rse.systemtype.vc")) {
            MessageDialog.openError(getShell(), "Error", "This feature is only available on ESX or Virtual Center");
            return;
         }
         if (!vmElement.getPowerState().equals(VirtualMachinePowerState.poweredOn)) {
            MessageDialog.openError(getShell(), "Error",
                                    "Virtual Machine is not running. Power on the VM and retry");
            return;
         }

         IWorkbench workbench = PlatformUI.getWorkbench();
         IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
         IViewPart view = null;
         try {
            // The VM name is the secondary id, so the same VM reuses its view and different VMs
            // get separate views.
            view = page.showView("vide.rse.view.vnc", vmElement.getName(), IWorkbenchPage.VIEW_ACTIVATE);
            page.bringToTop(view);
         } catch (PartInitException e) {
            e.printStackTrace();
         }
         
         if (view instanceof VNCViewerView) {
            ((VNCViewerView) view).setPartName(vmElement.getName());
            ConnectVNC job = new ConnectVNC(host, vmElement.getVirtualMachine(), (VNCViewerView) view);
            // setUser(true) shows the job's progress to the user.
            job.setUser(true);
            job.schedule();
         }
         // The usage event is recorded once the checks pass, even if the view could not be opened.
         HttpLogger.logActivity("rse", "RemoteDisplay");
      }
   }

   // connects the remote display view to the VNC port configured for the VM
   class ConnectVNC extends Job {
      private IHost host;
      private VirtualMachine vm;
      private VNCViewerView vnc;
      /**
       * enabled and port are filled by CheckRemoteDisplayConfig; a port of -1 means no port option
       * was found.
       */
      private boolean enabled = false;
      private int port = -1;

      public ConnectVNC(IHost host, VirtualMachine vm, VNCViewerView vnc) {
         super("Remote Display : " + vm.getName());
         this.host = host;
         this.vm = vm;
         this.vnc = vnc;
      }

      protected IStatus run(IProgressMonitor monitor) {
         // A viewer that is already connected is left alone, so running the action again on an
         // open view does not reconnect.
         if (vnc.getSWTRemoteDisplay().isActive()) {
            return Status.OK_STATUS;
         }
         monitor.beginTask("Connecting to " + vm.getName(), IProgressMonitor.UNKNOWN);

         try {
            CheckRemoteDisplayConfig();
            // Both conditions are needed: a port with the flag off, or the flag on with no port,
            // ends in the not-enabled error.
            if (enabled && port != -1) {
               String hostName = getHostName();
               if (hostName != null) {
                  // The viewer connects to the host name at the VM's configured port, for example
                  // that host at 5900.
                  vnc.start(hostName, port, "VNC 3.8", null, false, monitor);
               } else {
                  return new Status(IStatus.ERROR, "com.vmware.vide.rse",
                                    "Failed to retrieve host information for " + vm.getName());
               }
            } else {
               return new Status(IStatus.ERROR, "com.vmware.vide.rse", "Remote Display is not enabled for "
                                                                       + vm.getName());
            }
         } catch (Exception e) {
            // This also catches a non-numeric port option, for example "abc", which makes
            // Integer.parseInt throw in CheckRemoteDisplayConfig.
            return new Status(IStatus.ERROR, "com.vmware.vide.rse", "Failed to connect to Remote Display on "
                                                                    + vm.getName(), e);
         } finally {
            // The finally block closes the progress task on every return from the try block as
            // well as on exceptions.
            monitor.done();
         }
         return Status.OK_STATUS;
      }

      /**
       * Unlike getRemoteDisplayPort in ConfigureRemoteDisplay, the port is parsed even when the
       * flag is off; run checks both values afterwards.
       */
      private void CheckRemoteDisplayConfig() {
         VirtualMachineConfigInfo configInfo = vm.getConfig();
         OptionValue[] options = configInfo.getExtraConfig();
         for (OptionValue value : options) {
            if (value.getKey().equals(VNC_ENABLED_KEY)) {
               if (value.getValue().equals("true")) {
                  enabled = true;
               }
            } else if (value.getKey().equals(VNC_PORT_KEY)) {
               port = Integer.parseInt((String) value.getValue());
            }
         }
      }

      /**
       * For the esx type this returns the RSE host name. Otherwise it takes the service instance
       * of the first resources connector and returns the name of the HostSystem the VM currently
       * runs on. It returns null when there is no such connector, no host reference, or a
       * reference of another type.
       */
      private String getHostName() {
         if (host.getSystemType().getId().equals("vide.rse.systemtype.esx")) {
            return host.getHostName();
         } else {
            IConnectorService[] connectors = host.getConnectorServices();
            ServiceInstance si = null;
            for (IConnectorService connector : connectors) {
               if (connector instanceof ResourcesConnectorService) {
                  si = ((ResourcesConnectorService) connector).getServiceInstance();
                  break;
               }
            }
            if (si != null) {
               ManagedObjectReference mor = vm.getRuntime().getHost();
               if (mor != null && mor.getType().equals("HostSystem")) {
                  ManagedObject mo = MorUtil.createExactManagedObject(si.getServerConnection(), mor);
                  if (mo instanceof HostSystem) {
                     return ((HostSystem) mo).getName();
                  }
               }
            }
         }
         return null;
      }
   }
}
