/*
 * Describes storage adapter elements to the view. It registers model, driver, PCI address and
 * status as properties under the HBA list type. It answers each property key from the selected
 * HBAElement's getters. The device name comes from the element's text instead.
 */
package com.vmware.vide.rse.model;

import com.vmware.vide.rse.RSEResources;

/**
 * Adapter of HBAElement: device, model, driver, PCI address and status.
 */
public class HBAElementAdapter extends ResourceElementAdapter
{
	private static final String HBA_MODEL = "hba_model";
	private static final String HBA_DRIVER = "hba_driver";
	private static final String HBA_PCI = "hba_pci";
	private static final String HBA_STATUS = "hba_status";

	public HBAElementAdapter()
	{
		// Rows are {key, name, description}, and each key matches a branch of
		// internalGetPropertyValue.
		super("hba_list_filter", RSEResources.HBAList_FilterType, new String[][] {
			{HBA_MODEL, "Model", "Adapter model"},
			{HBA_DRIVER, "Driver", "Driver name"},
			{HBA_PCI, "PCI", "PCI address"},
			{HBA_STATUS, "Status", "Adapter status"}});
	}

	protected Object internalGetPropertyValue(Object key)
	{
		// Assumes the adapter is registered only for HBAElement; any other input would fail this
		// cast.
		HBAElement hba = (HBAElement) propertySourceInput;
		if (HBA_MODEL.equals(key))
		{
			return hba.getModel();
		}
		else if (HBA_DRIVER.equals(key))
		{
			return hba.getDriver();
		}
		else if (HBA_PCI.equals(key))
		{
			return hba.getPCI();
		}
		else if (HBA_STATUS.equals(key))
		{
			return hba.getStatus();
		}
		// Keys outside the table yield null.
		return null;
	}
}
