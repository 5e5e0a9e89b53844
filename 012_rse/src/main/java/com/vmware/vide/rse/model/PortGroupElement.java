/*
 * Wraps one HostPortGroup in an RSE resource and derives its name, VLAN ID, number of used ports
 * and active uplink NICs. VSwitchElement creates these for the port groups that belong to one
 * virtual switch, and PortGroupElementAdapter reads the getters to fill the Properties view. A
 * missing port group record makes each getter return null.
 */
package com.vmware.vide.rse.model;

import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostNicOrderPolicy;
import com.vmware.vim25.HostNicTeamingPolicy;
import com.vmware.vim25.HostPortGroup;
import com.vmware.vim25.HostPortGroupPort;
import com.vmware.vim25.HostPortGroupSpec;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rse.core.subsystems.AbstractResource;
import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 *
 * PortGroupElement represents portgroup under a virtual switch
 */
public class PortGroupElement extends AbstractResource
{
	
	private HostPortGroup portGroup;
	public PortGroupElement(HostPortGroup hpg, ISubSystem parentSubSystem)
	{
		super(parentSubSystem);
		this.portGroup = hpg;
	}
	
	public String getName()
	{
		if (portGroup != null)
		{
			HostPortGroupSpec hpgSpec = portGroup.getSpec();
			return hpgSpec.getName();
		}
		return null;
	}
	
	public Integer getVLanId()
	{
		if (portGroup != null)
		{
			HostPortGroupSpec hpgSpec = portGroup.getSpec();
			if (hpgSpec != null)
			{
				// The VLAN ID is boxed so the adapter can return it as a property value.
				return new Integer(hpgSpec.getVlanId());
			}
		}
		return null;
	}
	
	public String getUsedPorts()
	{
		if (portGroup != null)
		{
			HostPortGroupPort[] hpgp = portGroup.getPort();
			if (hpgp != null)
			{
				// The count is the length of the port array; for example three connected ports
				// give "3".
				return new Integer(hpgp.length).toString();
			}
			else
			{
				// A null port array is treated as no ports in use, so the value reads "0" rather
				// than being empty.
				return new Integer(0).toString();
			}
		}
		return null;
	}
	
	public List getUplinks()
	{
		if (portGroup != null)
		{
			HostNetworkPolicy computedHnp = portGroup.getComputedPolicy();
			if (computedHnp != null)
			{
				HostNicTeamingPolicy hntp = computedHnp.getNicTeaming();
				if (hntp != null)
				{
					HostNicOrderPolicy hnop = hntp.getNicOrder();
					// A missing order policy or active NIC array gives an empty list, while a
					// missing computed policy or teaming policy gives null.
					String[] upl = hnop != null ? hnop.getActiveNic() : null;
					int len = upl != null ? upl.length : 0;
					List uplinkList = new ArrayList();
					for (int i=0;i<len;i++)
					{
						uplinkList.add(upl[i]);
					}
					return uplinkList;
				}
			}
			
		}
		return null;
	}
	
	public String toString()
	{
		// The port group name from the spec serves as the label.
		return getName();
	}
}
