package com.vmware.vide.rse.model;

import com.vmware.vim25.mo.Folder;

import org.eclipse.rse.core.subsystems.AbstractResource;
import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 *
 * FolderElement represents a Folder of a vCenter inventory. The name is read once, here.
 */
public class FolderElement extends AbstractResource
{
	private final Folder entity;
	private final String name;

	public FolderElement(Folder entity, ISubSystem parentSubSystem)
	{
		super(parentSubSystem);
		this.entity = entity;
		name = entity == null ? null : entity.getName();
	}

	public Folder getFolder()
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
