/*
 * Wraps one host bus adapter for the view. Each getter reads the wrapped object on every call, so
 * nothing is cached. Each getter also returns null when the adapter passed in was null.
 */
package com.vmware.vide.rse.model;

import com.vmware.vim25.HostHostBusAdapter;

import org.eclipse.rse.core.subsystems.AbstractResource;
import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 *
 * HBAElement represents a storage (host bus) adapter of the host
 */
public class HBAElement extends AbstractResource
{
	private final HostHostBusAdapter hba;

	public HBAElement(HostHostBusAdapter hba, ISubSystem parentSubSystem)
	{
		super(parentSubSystem);
		this.hba = hba;
	}

	public String getDevice()
	{
		return hba == null ? null : hba.getDevice();
	}

	public String getModel()
	{
		return hba == null ? null : hba.getModel();
	}

	public String getDriver()
	{
		return hba == null ? null : hba.getDriver();
	}

	public String getPCI()
	{
		return hba == null ? null : hba.getPci();
	}

	public String getStatus()
	{
		return hba == null ? null : hba.getStatus();
	}

	public String toString()
	{
		// The device name becomes the element's text in the view, so the property table of
		// HBAElementAdapter leaves it out.
		return getDevice();
	}
}
