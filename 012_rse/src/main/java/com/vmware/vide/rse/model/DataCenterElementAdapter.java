package com.vmware.vide.rse.model;

/**
 * Adapter of DataCenterElement: its name and the "datacenter" icon.
 */
public class DataCenterElementAdapter extends ResourceElementAdapter
{
	public DataCenterElementAdapter()
	{
		super("datacenter", "Datacenter", new String[0][]);
	}
}
