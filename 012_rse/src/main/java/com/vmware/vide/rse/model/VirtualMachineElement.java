/*
 * Wraps a vSphere VirtualMachine managed object as a remote resource of an RSE subsystem. The
 * constructor reads the VM's summary once and keeps references to its config and runtime parts.
 * Later getters read only those held objects and are not refreshed here. Each getter returns null
 * when the summary or the part it needs is missing. The name is fetched lazily and cached, and
 * getTask maps one of the four power-action labels to the matching asynchronous VM task.
 */
package com.vmware.vide.rse.model;

import com.vmware.vim25.FileFault;
import com.vmware.vim25.InsufficientResourcesFault;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachineGuestSummary;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.VmConfigFault;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;

import org.eclipse.rse.core.subsystems.AbstractResource;
import org.eclipse.rse.core.subsystems.ISubSystem;

public class VirtualMachineElement extends AbstractResource {
	
	public static final String POWER_ON = "Power On";
	public static final String POWER_OFF = "Power Off";
	public static final String POWER_SUSPEND = "Suspend";
	public static final String POWER_RESET = "Reset";
	private VirtualMachineSummary summary;
	private VirtualMachineRuntimeInfo runtime;
	private VirtualMachineConfigSummary config;
	private VirtualMachine virtualMachine;
	private String name = null;
	
	/**
	 * The summary is read only here. If it is null, config and runtime stay null, so every
	 * config-based and runtime-based getter returns null for the element's lifetime.
	 */
	public VirtualMachineElement(VirtualMachine vm, ISubSystem parentSubSystem) {
		super(parentSubSystem);
		this.virtualMachine = vm;
		summary = vm.getSummary();
		if(summary != null){
			config = summary.getConfig();
			runtime = summary.getRuntime();
		}
	}
	
	public VirtualMachine getVirtualMachine(){
		return virtualMachine;
	}
	
	/**
	 * Fetches the name from the VM on the first call and caches it, so later calls do not query
	 * the VM. A non-null value given to setName takes precedence, while setting null makes the
	 * next call fetch the name again.
	 */
	public String getName(){
		if(name == null){
			if(virtualMachine != null){
				name = virtualMachine.getName();
			}
		}
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getVmxPath(){
		if(config != null)
			return config.getVmPathName();
		return null;
	}
	
	public String getGuestId(){
		if(config != null)
			return config.getGuestId();
		return null;
	}
	
	public String getGuestFullName(){
		if(config != null)
			return config.getGuestFullName();
		return null;
	}
	
	public Integer getNumCpu(){
		if(config != null)
			return config.getNumCpu();
		return null;
	}
	
	public Integer getMemorySizeMB(){
		if(config != null)
			return config.getMemorySizeMB();
		return null;
	}
	
	public VirtualMachinePowerState getPowerState(){
		if(runtime != null)
			return runtime.getPowerState();
		return null;
	}

	public VirtualMachineConnectionState getConnectionState() {
		if(runtime != null)
			return runtime.getConnectionState();
		return null;
	}
	
	/**
	 * Writes into the held runtime object, which getPowerState then reports. It does nothing when
	 * runtime is null, so getPowerState keeps returning null in that case.
	 */
	public void setPowerState(VirtualMachinePowerState powerState){
		if(runtime != null)
			runtime.setPowerState(powerState);
	}
	
	public String getHostName(){
		if(summary != null){
			VirtualMachineGuestSummary guestSum = summary.getGuest();
			if(guestSum != null)
				return guestSum.getHostName();
		}
		return null;
	}
	
	public String getIpAddress(){
		if(summary != null){
			VirtualMachineGuestSummary guestSum = summary.getGuest();
			if(guestSum != null)
				return guestSum.getIpAddress();
		}
		return null;
	}
	
	public VirtualMachineToolsStatus getToolsStatus(){
		if(summary != null){
			VirtualMachineGuestSummary guestSum = summary.getGuest();
			if(guestSum != null)
				return guestSum.getToolsStatus();
		}
		return null;
	}

	public VirtualMachineRuntimeInfo getRuntime() {
		return runtime; 
	}

	/**
	 * Compares action with equals against the four POWER_ constants, the same strings the adapter
	 * uses as labels for its menu actions, and starts the matching task on the VM. Any other
	 * string yields null, and a null action throws NullPointerException. Power on passes null for
	 * the host argument.
	 */
	public Task getTask(String action) throws VmConfigFault,
			TaskInProgress, FileFault, InvalidState,
			InsufficientResourcesFault, RuntimeFault, RemoteException {
		if(action.equals(POWER_ON))
			return this.virtualMachine.powerOnVM_Task(null);
		else if(action.equals(POWER_OFF)){
			return this.virtualMachine.powerOffVM_Task();
		} else if(action.equals(POWER_SUSPEND)){
			return this.virtualMachine.suspendVM_Task();
		} else if(action.equals(POWER_RESET)){
			return this.virtualMachine.resetVM_Task();
		}			
		return null;
	}
	
	/**
	 * Returns the name, so the adapter's label, name and absolute name all come from getName.
	 */
	public String toString(){
		return getName();
	}
}
