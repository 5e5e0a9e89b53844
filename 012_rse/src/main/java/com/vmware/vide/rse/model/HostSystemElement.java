package com.vmware.vide.rse.model;

import com.vmware.vim25.mo.HostSystem;

import org.eclipse.rse.core.subsystems.AbstractResource;
import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 *
 * HostSystemElement represents a HostSystem of a vCenter inventory. The name is read once, here.
 */
public class HostSystemElement extends AbstractResource
{
	private final HostSystem entity;
	private final String name;

	public HostSystemElement(HostSystem entity, ISubSystem parentSubSystem)
	{
		super(parentSubSystem);
		this.entity = entity;
		name = entity == null ? null : entity.getName();
	}

	public HostSystem getHostSystem()
	{
		return entity;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}
}
