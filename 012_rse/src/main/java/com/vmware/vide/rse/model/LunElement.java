package com.vmware.vide.rse.model;

import com.vmware.vim25.ScsiLun;

import org.eclipse.rse.core.subsystems.AbstractResource;
import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 *
 * LunElement represents a SCSI LUN of the host
 */
public class LunElement extends AbstractResource
{
	private final ScsiLun lun;

	public LunElement(ScsiLun lun, ISubSystem parentSubSystem)
	{
		super(parentSubSystem);
		this.lun = lun;
	}

	public String getCanonicalName()
	{
		return lun == null ? null : lun.getCanonicalName();
	}

	public String getDeviceType()
	{
		return lun == null ? null : lun.getDeviceType();
	}

	public String getVendor()
	{
		return lun == null ? null : lun.getVendor();
	}

	public String getModel()
	{
		return lun == null ? null : lun.getModel();
	}

	/**
	 * The display name, or the canonical name when the LUN has none.
	 */
	public String toString()
	{
		if (lun != null && lun.getDisplayName() != null)
		{
			return lun.getDisplayName();
		}
		return getCanonicalName();
	}
}
