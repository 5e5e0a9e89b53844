/*
 * Wraps one HostVirtualSwitch in an RSE resource, exposing port counts, MTU and uplink NIC names,
 * and builds its child port groups on demand. getPortGroup asks the owning ResourcesSubSystem for
 * the host's network information on every call. It keeps the port groups whose switch key equals
 * this switch's key and wraps each in a new PortGroupElement. VSwitchElementAdapter uses
 * getPortGroup to expand the switch in the tree.
 */
package com.vmware.vide.rse.model;

import com.vmware.vide.rse.subsystems.ResourcesSubSystem;
import com.vmware.vim25.HostPortGroup;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostSystem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rse.core.subsystems.AbstractResource;
import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 *
 * VSwitchElement represents virtual switch
 */
public class VSwitchElement extends AbstractResource
{
	private HostVirtualSwitch virtualSwitch;
	public VSwitchElement(HostVirtualSwitch hvs, ISubSystem parentSubSystem)
	{
		super(parentSubSystem);
		this.virtualSwitch = hvs;
	}
	
	public String getName()
	{
		if (virtualSwitch != null)
		{
			return virtualSwitch.getName();
		}
		return null;
	}

	public int getNumPorts()
	{
		if (virtualSwitch != null)
		{
			return virtualSwitch.getNumPorts();
		}
		// With no switch record, both port counts read as 0 rather than null, because they are
		// primitive ints.
		return 0;
	}
	
	public int getNumPortsAvailable()
	{
		if (virtualSwitch != null)
		{
			return virtualSwitch.getNumPortsAvailable();
		}
		return 0; 
	}
	
	public Integer getMTU()
	{
		if (virtualSwitch != null)
		{
			return virtualSwitch.getMtu();
		}
		return null;
	}
	
	/**
	 * @return list of strings
	 */
	public List getUplinks()
	{
		if (virtualSwitch != null)
		{
			String[] pnicStr = virtualSwitch.getPnic();
			List pnicList = new ArrayList();
			
			for (int i=0;pnicStr != null && i<pnicStr.length;i++)
			{
				// Keeps the text after the "PhysicalNic-" prefix, whose length is 12; for example
				// "key-vim.host.PhysicalNic-vmnic0" becomes "vmnic0".
				String key = pnicStr[i].substring(pnicStr[i].indexOf("PhysicalNic-") + 12);
				pnicList.add(key);
			}
			// A switch with no physical NICs yields an empty list; only a missing switch record
			// gives null.
			return pnicList;
		}
		return null;
	}
	
	public PortGroupElement[] getPortGroup()
	{
		HostPortGroup[] portGroup = null; 
		try
		{
			// The subsystem must be a ResourcesSubSystem; a failure anywhere in this chain is
			// printed and leaves portGroup null.
			ResourcesSubSystem subSystem = (ResourcesSubSystem) getSubSystem();
			HostSystem hs = subSystem.getHostSystem();
			HostNetworkSystem hns = hs.getHostNetworkSystem();
			portGroup = hns.getNetworkInfo().getPortgroup();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		List pgList = new ArrayList();
		
		if (portGroup != null) 
		{
			for (int i=0;i<portGroup.length;i++)
			{
				// Port groups are matched to this switch by comparing their switch reference with
				// this switch's key.
				if (portGroup[i].getVswitch().equals(virtualSwitch.getKey()))
				{
					pgList.add(new PortGroupElement(portGroup[i], getSubSystem()));
				}
			}
		}
		
		// Returns a fresh array of new elements on each call, empty when the lookup failed or
		// nothing matched.
		return (PortGroupElement[]) pgList.toArray(new PortGroupElement[pgList.size()]);
	}
	
	public String toString()
	{
		return getName();
	}
}
