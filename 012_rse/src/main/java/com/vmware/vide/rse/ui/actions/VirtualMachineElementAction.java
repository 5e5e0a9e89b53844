/*
 * Runs one power command on a virtual machine picked in the remote systems view. updateSelection
 * records the element, and run checks the machine's current power state against the action's
 * label. If the check passes, run schedules a background job that asks the element for the
 * matching task and waits for it to finish. The label doubles as the command key, so the same
 * class serves several power actions.
 */
package com.vmware.vide.rse.ui.actions;

import com.vmware.vide.rse.model.VirtualMachineElement;
import com.vmware.vide.rse.util.RSEHelper;
import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.Task;

import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.ui.actions.SystemBaseAction;
import org.eclipse.swt.widgets.Shell;

public class VirtualMachineElementAction extends SystemBaseAction {

   private VirtualMachineElement  selected;
   private String                 actionId;

   public VirtualMachineElementAction(String text, String tooltip,
                                      ImageDescriptor image, Shell parent) {
      super(text, tooltip, image, parent);
      // The label text is the command key: run compares it with "Power On", "Power Off", "Reset"
      // and "Suspend", and the job passes it to getTask.
      actionId = text;
      selected = null;
   }

   /**
    * Looks only at the first selected element. An empty selection, or a first element of another
    * type, returns false and leaves the previously recorded element in place.
    */
   public boolean updateSelection(IStructuredSelection selection) {
      Iterator e = selection.iterator();
      if (e.hasNext()) {
         Object object = e.next();
         if (object instanceof VirtualMachineElement) {
            selected = (VirtualMachineElement)object;
            return true;
         }
      }
      return false;
   }

   @Override
   public void run() {
      // Relies on updateSelection having accepted a selection. A powered-on machine rejects "Power
      // On", and any other state rejects "Power Off", "Reset" and "Suspend". Labels outside these
      // checks go straight to the job.
      VirtualMachineRuntimeInfo vmri = selected.getRuntime();
      VirtualMachinePowerState ps = vmri.getPowerState();
      if (ps == VirtualMachinePowerState.poweredOn) {
         if ("Power On".equals(actionId)) {
            MessageDialog.openError(getShell(), "Invalide Action",
               "Virutlal Machine is already powered on");
            return;
         }
      } else if ("Power Off".equals(actionId) || "Reset".equals(actionId)
                 || "Suspend".equals(actionId)) {
         MessageDialog.openError(getShell(), "Invalid Action",
            "Virtual Machine is not powered on");
         return;
      }

      HttpLogger.logActivity("rse", "ESXVmAction", actionId);
      PowerOperation power = new PowerOperation(actionId);
      power.schedule();
   }


   private class PowerOperation extends Job {
      /**
       * Copied when the job is created, so a selection change after scheduling does not change
       * which machine the task runs on.
       */
      private final VirtualMachineElement target = selected;

      PowerOperation(String name) {
         super(name);
      }

      @Override
      protected IStatus run(IProgressMonitor monitor) {
         try {
            Task pTask = target.getTask(actionId);
            RSEHelper.waitForTask(pTask);
         } catch (Exception e) {
            e.printStackTrace();
            // On failure the job reports an error status carrying the job's name, which is the
            // action label, and the exception.
            return new Status(IStatus.ERROR, VirtualMachineElementAction.class.getName(),
               getName(), e);
         } finally {
            monitor.done();
         }
         return Status.OK_STATUS;
      }
   }


   @Override
   protected ISubSystem getSubSystem() {
      if (selected != null) {
         return selected.getSubSystem();
      }
      return null;
   }
}
