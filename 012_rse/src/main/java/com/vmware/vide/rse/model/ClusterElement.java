/*
 * Wraps a vCenter cluster for the RSE tree; the name is read once in the constructor and getName
 * and toString return that copy.
 */
package com.vmware.vide.rse.model;

import com.vmware.vim25.mo.ClusterComputeResource;

import org.eclipse.rse.core.subsystems.AbstractResource;
import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 *
 * ClusterElement represents a ClusterComputeResource of a vCenter inventory. The name is read once, here.
 */
public class ClusterElement extends AbstractResource
{
	private final ClusterComputeResource entity;
	private final String name;

	public ClusterElement(ClusterComputeResource entity, ISubSystem parentSubSystem)
	{
		super(parentSubSystem);
		this.entity = entity;
		// A null entity leaves the name null instead of failing.
		name = entity == null ? null : entity.getName();
	}

	public ClusterComputeResource getClusterComputeResource()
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
