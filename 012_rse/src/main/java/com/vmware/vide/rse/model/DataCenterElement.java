package com.vmware.vide.rse.model;

import com.vmware.vim25.mo.Datacenter;

import org.eclipse.rse.core.subsystems.AbstractResource;
import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 *
 * DataCenterElement represents a Datacenter of a vCenter inventory. The name is read once, here.
 */
public class DataCenterElement extends AbstractResource
{
	private final Datacenter entity;
	private final String name;

	public DataCenterElement(Datacenter entity, ISubSystem parentSubSystem)
	{
		super(parentSubSystem);
		this.entity = entity;
		name = entity == null ? null : entity.getName();
	}

	public Datacenter getDatacenter()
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
