/*
 * For a selected VM element, reads the VM's VNC remote display settings from its extra config in a
 * background job. If the VM is powered on, it only reports whether the display is enabled and on
 * which port. Otherwise it first gathers the ports already used by other VMs on the same host. It
 * then prompts on the display thread for a port, which must lie in 1–65535 and not be taken. When
 * the port changes, it submits a reconfiguration that either rewrites the port option or appends
 * both an enabled option and a port option. The job's fields carry the current port and the
 * used-port map from the job thread to the dialog callback.
 */
package com.vmware.vide.rse.ui.actions;

import com.vmware.vide.rse.connector.ResourcesConnectorService;
import com.vmware.vide.rse.model.VirtualMachineElement;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.ui.actions.SystemBaseAction;
import org.eclipse.swt.widgets.Shell;

public class ConfigureRemoteDisplay extends SystemBaseAction {

   public ConfigureRemoteDisplay(String label, String tooltip, ImageDescriptor image, Shell parent) {
      super(label, tooltip, image, parent);
   }

   public void run() {
      Object object = getFirstSelection();
      // Any other kind of first selection is silently ignored.
      if (object instanceof VirtualMachineElement) {
         CheckVNCConfig job = new CheckVNCConfig("Checking Remote Display", (VirtualMachineElement) object);
         // The check makes remote calls, so it runs as a job; every dialog is posted back to the
         // display thread.
         job.schedule();
      }
   }

   private class CheckVNCConfig extends Job {
      private VirtualMachineElement vmElement;
      private VirtualMachine vm;
      /**
       * Current VNC port, or null when remote display is off; later decides both the prompt text
       * and whether reconfigureRemoteDisplay edits or adds options.
       */
      private String port;
      /**
       * Maps a port string to the name of another VM on the same host that uses it; filled by
       * scanPortNumbers and read by the input validator.
       */
      private HashMap<String, String> portMap;

      public CheckVNCConfig(String label, VirtualMachineElement element) {
         super(label);
         vmElement = element;
         vm = vmElement.getVirtualMachine();
         portMap = new HashMap<String, String>();
      }

      protected IStatus run(IProgressMonitor monitor) {
         try {
            // The port is read before the power check because both branches use it to build their
            // message.
            port = getRemoteDisplayPort(vm);
            // Only poweredOn counts as running, so powered-off and suspended VMs both take the
            // editing branch.
            boolean powerOn = vm.getSummary().getRuntime().getPowerState().equals(VirtualMachinePowerState.poweredOn);

            final StringBuffer buffer = new StringBuffer();
            buffer.append("Remote Display on system ");
            buffer.append(vm.getName());

            if (powerOn) {
               if (port != null) {
                  buffer.append(" is already enabled on port number ");
                  buffer.append(port);
                  buffer.append(".");
               } else {
                  buffer.append(" is disabled. Power off or suspend VM to enable Remote Display.");
               }
               // The job returns OK right after posting this, without waiting for the user to
               // close the dialog.
               getShell().getDisplay().asyncExec(new Runnable() {
                  public void run() {
                     MessageDialog.openInformation(getShell(), "Remote Display - " + vm.getName(), buffer.toString());
                  }
               });
            } else {
               // The scan runs on the job thread before the dialog is posted, so portMap is
               // complete when the validator first runs.
               scanPortNumbers();

               if (port != null) {
                  buffer.append(" is enabled. Enter a new number to change port number:");
               } else {
                  buffer.append(" is disabled. Enter a port number to enable Remote Display (For example : 5900):");
               }
               getShell().getDisplay().asyncExec(new Runnable() {
                  public void run() {
                     // The current port is the initial text; when the port is null the field
                     // starts empty.
                     InputDialog input =
                           new InputDialog(getShell(), "Remote Display - " + vm.getName(), buffer.toString(), port,
                                 new IInputValidator() {
                                    // Accepts any text that Integer.parseInt takes as a number
                                    // from 1 to 65535 and that no
                                    // other VM on the host uses. For example, "5900" is rejected,
                                    // naming that VM, if another VM there already has port 5900.
                                    public String isValid(String newText) {
                                       int value;
                                       try {
                                          value = Integer.parseInt(newText);
                                       } catch (NumberFormatException e) {
                                          return "Enter a valid port number";
                                       }
                                       // For example, "70000" and "0" both parse but are rejected
                                       // by this range check.
                                       if (value < 1 || value > 65535) {
                                          return "Enter a valid port number";
                                       }
                                       // scanPortNumbers skips this VM, so keeping its own current
                                       // port is never flagged as taken.
                                       if (portMap.containsKey(newText)) {
                                          return "Port number is being used by " + portMap.get(newText);
                                       }
                                       return null;
                                    }
                                 });
                     if (input.open() == InputDialog.OK) {
                        String newPort = input.getValue().trim();
                        // For example, with port "5900", entering "5900" again starts no
                        // reconfiguration.
                        if (!newPort.equals(port)) {
                           reconfigureRemoteDisplay(newPort);
                        }
                     }
                  }
               });
            }

         } catch (Exception e) {
            // Only failures before the dialogs are posted become this error status; errors inside
            // the posted runnables happen after the job has finished.
            return new Status(IStatus.ERROR, "com.vmware.vide.rse", "Failed to check Remote Display configuration", e);
         }
         return Status.OK_STATUS;
      }

      /**
       * Returns the port only when the enabled option's value is exactly "true" and the port
       * option is non-empty. For example, enabled "TRUE" with port "5900" gives null. If the port
       * key appears more than once, the last one wins.
       */
      private String getRemoteDisplayPort(VirtualMachine vm) {
         boolean vncEnabled = false;
         String vncPort = null;

         OptionValue[] options = vm.getConfig().getExtraConfig();
         for (OptionValue value : options) {
            if (value.getKey().equals(LaunchRemoteDisplay.VNC_ENABLED_KEY)) {
               if (value.getValue().equals("true")) {
                  vncEnabled = true;
               }
            } else if (value.getKey().equals(LaunchRemoteDisplay.VNC_PORT_KEY)) {
               vncPort = (String) value.getValue();
            }
         }

         if (vncEnabled && vncPort != null && !vncPort.isEmpty()) {
            return vncPort;
         } else {
            return null;
         }

      }

      /**
       * Runs on the display thread from the dialog callback. The reconfiguration task is started
       * but not waited on, and a failure to start it is shown in an error dialog.
       */
      private void reconfigureRemoteDisplay(String newPort) {
         VirtualMachineConfigSpec vSpec = null;

         // remote display is enabled, change the port number
         if (port != null) {
            // Only the first port option in the fetched array is changed, and the whole array is
            // sent back as the new extra config.
            OptionValue[] options = vm.getConfig().getExtraConfig();
            for (OptionValue opt : options) {
               if (opt.getKey().equals(LaunchRemoteDisplay.VNC_PORT_KEY)) {
                  opt.setValue(newPort);
                  break;
               }
            }
            vSpec = new VirtualMachineConfigSpec();
            vSpec.setExtraConfig(options);
         } else {
            // remote display is disabled, enable it with the new port

            // add to existing options
            OptionValue[] options = vm.getConfig().getExtraConfig();
            // The list is copied from Arrays.asList because that view has a fixed size and cannot
            // take new elements.
            List<OptionValue> list = new ArrayList<OptionValue>(Arrays.asList(options));

            // Both the enabled flag and the port are added, which is the pair getRemoteDisplayPort
            // requires before it reports a port.
            OptionValue opt = new OptionValue();
            opt.setKey(LaunchRemoteDisplay.VNC_ENABLED_KEY);
            opt.setValue("true");
            list.add(opt);

            opt = new OptionValue();
            opt.setKey(LaunchRemoteDisplay.VNC_PORT_KEY);
            opt.setValue(newPort);
            list.add(opt);

            vSpec = new VirtualMachineConfigSpec();
            vSpec.setExtraConfig(list.toArray(new OptionValue[list.size()]));
         }
         if (vSpec != null) {
            try {
               vm.reconfigVM_Task(vSpec);
            } catch (Exception e) {
               e.printStackTrace();
               MessageDialog.openError(getShell(), "Remote Display - " + vm.getName(),
                     "Failed to change Remote Display configuration: " + e.getMessage());
            }

         }
      }

      /**
       * If the subsystem's connector is not a resources connector with a service instance, the map
       * stays empty and the validator checks only the range. Otherwise every other VM on the same
       * host system with an enabled port is recorded; if two VMs share a port, the later one's
       * name overwrites the earlier.
       */
      private void scanPortNumbers() {
         IConnectorService conn = vmElement.getSubSystem().getConnectorService();
         ServiceInstance si = null;
         if (conn instanceof ResourcesConnectorService) {
            si = ((ResourcesConnectorService) conn).getServiceInstance();
         }
         if (si == null) {
            return;
         }

         ManagedObjectReference mor = vm.getRuntime().getHost();
         if (mor != null && mor.getType().equals("HostSystem")) {
            ManagedObject mo = MorUtil.createExactManagedObject(si.getServerConnection(), mor);

            if (mo instanceof HostSystem) {
               try {
                  for (VirtualMachine aVM : ((HostSystem) mo).getVms()) {
                     // This VM is matched by managed object reference, not by name.
                     if (aVM.getMOR().equals(vm.getMOR())) {
                        continue;
                     }
                     try {
                        String port = getRemoteDisplayPort(aVM);
                        if (port != null && !port.isEmpty()) {
                           portMap.put(port, aVM.getName());
                        }
                     } catch (Exception e) {
                        // A VM whose config cannot be read is reported and skipped, so the rest of
                        // the scan continues.
                        e.printStackTrace();
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }

      }
   }
}
