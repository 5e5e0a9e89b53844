/*
 * Wraps one PhysicalNic record in an RSE resource and exposes its name, MAC, driver, PCI, speed
 * and duplex as display strings. Each getter returns null when no NIC record was given, so
 * adapters can show an empty value.
 */
package com.vmware.vide.rse.model;

import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PhysicalNicLinkInfo;

import org.eclipse.rse.core.subsystems.AbstractResource;
import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 *
 * PNicElement represents physical nic
 */
public class PNicElement extends AbstractResource
{
	private PhysicalNic pnic;
	public PNicElement(PhysicalNic pnic, ISubSystem parentSubSystem)
	{
		super(parentSubSystem);
		this.pnic = pnic;
	}

	public String getName()
	{
		if (pnic != null)
		{
			return pnic.getDevice();
		}
		return null; 
	}
	
	public String getMAC()
	{
		if (pnic != null)
		{
			return pnic.getMac();
		}
		return null;
	}
	
	public String getDriver()
	{
		if (pnic != null)
		{
			return pnic.getDriver();
		}
		return null;
	}
	
	public String getPCI()
	{
		if (pnic != null)
		{
			return pnic.getPci();
		}
		return null;
	}
	
	public String getSpeed()
	{
		if (pnic != null)
		{
			// Link info is read again on every call, so a change in the wrapped record shows up on
			// the next read.
			PhysicalNicLinkInfo phyLinkInfo = pnic.getLinkSpeed();
			if (phyLinkInfo != null)
			{
				Integer speed = new Integer(phyLinkInfo.getSpeedMb());			
				// For example a link speed of 1000 is shown as "1000 Mbps"; with no link info,
				// null is returned.
				return speed.toString() + " Mbps";
			}
		}
		return null;
	}
	
	public String getDuplex()
	{
		if (pnic != null)
		{
			PhysicalNicLinkInfo phyLinkInfo = pnic.getLinkSpeed();
			// no link info (e.g. link down): duplex is unknown
			if (phyLinkInfo == null)
			{
				return null;
			}
			if (phyLinkInfo.isDuplex())
			{
				return "Full";
			}
			else
			{
				return "Half";
			}
		}
		return null;
	}
	
	public String toString()
	{
		// The tree label is the device name, so it is null when no NIC record was given.
		return getName();
	}

}
