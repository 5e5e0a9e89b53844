/*
 * Presents VirtualMachineElement objects in the RSE view by supplying their label, power-state
 * icon, property sheet and context-menu actions. The context menu depends on the first selected
 * element's connection and power state. Its action objects are created on first need and reused on
 * later menu requests. Properties flow from propertySets, whose first column is the key that
 * internalGetPropertyValue maps back to an element getter. Elements are treated as flat leaves,
 * with no children, parent or remote refresh.
 */
package com.vmware.vide.rse.model;

import com.vmware.vide.rse.RSEResources;
import com.vmware.vide.rse.VIDERSEPlugin;
import com.vmware.vide.rse.ui.actions.ConfigureRemoteDisplay;
import com.vmware.vide.rse.ui.actions.LaunchRemoteDisplay;
import com.vmware.vide.rse.ui.actions.VirtualMachineElementAction;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.ui.SystemMenuManager;
import org.eclipse.rse.ui.view.AbstractSystemViewAdapter;
import org.eclipse.rse.ui.view.ISystemRemoteElementAdapter;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class VirtualMachineElementAdapter extends
		AbstractSystemViewAdapter implements ISystemRemoteElementAdapter {

	 /**
	  * Each row holds a property key, a display name and a description, which are handed to the
	  * plugin to build descriptors. A key must have a matching branch in internalGetPropertyValue,
	  * otherwise its value shows as null.
	  */
	 private final String[][] propertySets = new String[][] {
			 	{VM_GUESTID, "Guest OS", "GuestOS ID"},
			 	{VM_FULLNAME, "Full Name", "Full Name of GuestOS"},
			 	{VM_FILE, "File", "VMX File path"},
			 	{VM_MEMORY, "Memory", "Memory Size"},
			 	{VM_NUMCPU, "numCPU", "Number of CPUs"},
			 	{VM_POWER, "Power", "Power state"},
			 	{VM_HOSTNAME, "HostName", "Host Name - available only when running"},
			 	{VM_IPADDR, "IP Address", "IP Address - available only when running"},
			 	{VM_TOOLS, "Tools Status", "VMware tools status"}
		};
	 
	 private static final String VM_GUESTID = "vm_guestid"; 
	 private static final String VM_FULLNAME = "vm_fullname"; 
	 private static final String VM_FILE = "vm_file"; 
	 private static final String VM_MEMORY = "vm_memory"; 
	 private static final String VM_NUMCPU = "vm_numcpu";
	 private static final String VM_POWER = "vm_power";
	 private static final String VM_HOSTNAME = "vm_hostname";
	 private static final String VM_IPADDR = "vm_ipaddr";
	 private static final String VM_TOOLS = "vm_tools";

	/**
	 * Cached action instances, each created on first need in addActions and then reused for every
	 * later menu.
	 */
	private VirtualMachineElementAction powerOn, powerOff, powerSuspend, powerReset = null;
	private LaunchRemoteDisplay remoteDisplay;
	private ConfigureRemoteDisplay configureDisplay;
	
	public VirtualMachineElementAdapter(){
		powerOn = powerOff = powerSuspend = null;
		remoteDisplay = null;
		configureDisplay = null;
	}
	
	@Override
	public void addActions(SystemMenuManager menu,
			IStructuredSelection selection, Shell parent, String menuGroup) {
		// Only the first selected element decides which actions appear, even when several are
		// selected.
		Object selected = selection.getFirstElement();
		if(selected instanceof VirtualMachineElement){			
			VirtualMachineConnectionState connectionState =
				((VirtualMachineElement)selected).getConnectionState();
			// Any state other than connected gets no actions at all, not even the remote-display
			// ones. That includes a null state, which occurs when the element has no runtime data.
			if(connectionState != VirtualMachineConnectionState.connected){
				return; //disconnected virtualmachine doesn't have action
			}
			VirtualMachinePowerState	powerState =((VirtualMachineElement)selected).getPowerState();  
			// A connected VM that is poweredOff or suspended is offered only power on.
			if(powerState != VirtualMachinePowerState.poweredOn){				
				// The action is built with the Shell from the first call only, and later calls
				// reuse that instance unchanged.
				if(powerOn == null)
					powerOn = new VirtualMachineElementAction(
							VirtualMachineElement.POWER_ON,
							"Power on virtual Machine",
							VIDERSEPlugin.getDefault().getImageDescriptor("action_poweron"), 
							parent);
				menu.add(menuGroup, powerOn);								
			} 
			// Power off, suspend and reset appear together only for states other than poweredOff
			// and suspended. For the three known states, a running VM shows these three and never
			// power on.
			if((powerState != VirtualMachinePowerState.poweredOff) &&
					(powerState != VirtualMachinePowerState.suspended)){				
					if(powerOff == null)
						powerOff = new VirtualMachineElementAction(
								VirtualMachineElement.POWER_OFF,
								"Power off virtual Machine",
								VIDERSEPlugin.getDefault().getImageDescriptor("action_poweroff"), 
								parent);
					menu.add(menuGroup, powerOff);					
					if(powerSuspend == null)
						powerSuspend = new VirtualMachineElementAction(
								VirtualMachineElement.POWER_SUSPEND,
								"Suspend virtual Machine",
								VIDERSEPlugin.getDefault().getImageDescriptor("action_suspend4"), 
								parent);		
					menu.add(menuGroup, powerSuspend);
					if(powerReset == null)
						powerReset = new VirtualMachineElementAction(
								VirtualMachineElement.POWER_RESET,
								"Reset virtual Machine",
								VIDERSEPlugin.getDefault().getImageDescriptor("action_reset"), 
								parent);		
					menu.add(menuGroup, powerReset);					
			}
			// The remote-display actions go into the fixed "additions" group rather than
			// menuGroup. They are added for every connected VM, whatever its power state.
			if(configureDisplay == null){
				configureDisplay = new ConfigureRemoteDisplay(
						"Configure Remote Display",
						"Configure Remote Display",
						VIDERSEPlugin.getDefault().getImageDescriptor("action_configure"),
						parent
						);
			}
			
			menu.add("additions", configureDisplay);
			
			if(remoteDisplay == null){
				remoteDisplay = new LaunchRemoteDisplay(
						"Launch Remote Display",
						"Launch Remote Display",
						VIDERSEPlugin.getDefault().getImageDescriptor("action_console"),
						parent
						);
			}
			
			menu.add("additions", remoteDisplay);
		}		
	}

	@Override
	public Object[] getChildren(IAdaptable element, IProgressMonitor monitor) {
		//Virtual Machine doesn't have sub-children
		return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object element) {
		// Casts without checking, so a non-VirtualMachineElement throws ClassCastException. A null
		// or unlisted power state gets no icon.
		VirtualMachinePowerState		powerState = ((VirtualMachineElement)element).getPowerState();
		if(powerState == VirtualMachinePowerState.poweredOn){
			return VIDERSEPlugin.getDefault().getImageDescriptor("status_poweredon");
		} else if(powerState == VirtualMachinePowerState.poweredOff){
			return VIDERSEPlugin.getDefault().getImageDescriptor("status_poweredoff");
		} else if(powerState == VirtualMachinePowerState.suspended){
			return VIDERSEPlugin.getDefault().getImageDescriptor("status_suspended");
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		//VirtualMachine doesn't have parent node
		return null;
	}

	@Override
	public String getType(Object element) {
		return RSEResources.VMList_FilterType;
	}

	@Override
	public boolean hasChildren(IAdaptable element) {
		return false;
	}
	
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Delegates so that both entry points build descriptors from the same propertySets table.
		return internalGetPropertyDescriptors();
	}

	@Override
	protected IPropertyDescriptor[] internalGetPropertyDescriptors() {
		return VIDERSEPlugin.getDefault().createPropertyDescripters(propertySets);
	}

	@Override
	protected Object internalGetPropertyValue(Object key) {
		// propertySourceInput, held by the base class, is the element whose properties are shown.
		// Keys are compared with equals, so a key outside propertySets yields null.
		VirtualMachineElement	vmElement = (VirtualMachineElement)propertySourceInput;
		if(key.equals(VM_GUESTID)){			
			return vmElement.getGuestId();
		}else if(key.equals(VM_FULLNAME)){
			return vmElement.getGuestFullName();
		}else if(key.equals(VM_FILE)){
			return vmElement.getVmxPath();
		} else if(key.equals(VM_MEMORY)){
			// Memory and CPU come back as Integer, or null when the element has no config.
			return vmElement.getMemorySizeMB();
		} else if(key.equals(VM_NUMCPU)){
			return vmElement.getNumCpu();
		} else if(key.equals(VM_POWER)){
			return vmElement.getPowerState();
		}else if(key.equals(VM_HOSTNAME)){
			return vmElement.getHostName();
		}else if(key.equals(VM_IPADDR)){
			return vmElement.getIpAddress();			
		}else if(key.equals(VM_TOOLS)){
			return vmElement.getToolsStatus();
		}
		return null;
	}
	
	@Override
	public String getText(Object element) {		
		// The label starts with the VM name. When the element is not connected, the connection
		// state's string form is appended in parentheses, for example a name, a space, then the
		// state in brackets. A null state, which means there is no runtime data, appends "(null)".
		StringBuffer sb = new StringBuffer(element.toString());
		VirtualMachineConnectionState cs = ((VirtualMachineElement)element).getConnectionState();
		if(cs != VirtualMachineConnectionState.connected){
			sb.append(" (");
			sb.append(cs);
			sb.append(")");
		}
		return sb.toString();
	}
	
	@Override
	public String getAbsoluteName(Object object) {
		// The VM name alone serves as the absolute name, and no parent path is prefixed because
		// getAbsoluteParentName returns null.
		return object.toString();
	}

	@Override
	public String getAbsoluteParentName(Object element) {
		return null;
	}

	@Override
	public Object getRemoteParent(Object element, IProgressMonitor monitor)
			throws Exception {
		return null;
	}

	@Override
	public String[] getRemoteParentNamesInUse(Object element,
			IProgressMonitor monitor) throws Exception {
		return null;
	}

	@Override
	public boolean refreshRemoteObject(Object oldElement, Object newElement) {
		return false;
	}

	@Override
	public String getRemoteSubType(Object element) {
		return null;
	}

	@Override
	public String getRemoteType(Object element) {
		return null;
	}

	@Override
	public String getRemoteTypeCategory(Object element) {
		return null;
	}

	@Override
	public String getSubSystemConfigurationId(Object element) {
		// The same fixed subsystem configuration id is returned for every element, whatever the
		// argument.
		return "vide.rse.subsystem.resources";
	}

	@Override
	public String getName(Object element) {
		// Matches getAbsoluteName, since both resolve to VirtualMachineElement.getName through
		// toString.
		return element.toString();
	}
	
}
