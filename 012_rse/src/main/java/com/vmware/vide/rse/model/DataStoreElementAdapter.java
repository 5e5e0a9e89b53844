/*
 * Describes datastore elements to the view. It shows them under the "lun_list_filter" icon with
 * the datastore list type, and defines four properties. The element's name reaches the view
 * through toString, not through this table. Each property value is fetched by key from the element
 * the view has currently selected.
 */
package com.vmware.vide.rse.model;

import com.vmware.vide.rse.RSEResources;

/**
 * Adapter of DataStoreElement: file system type, capacity, free space and URL.
 */
public class DataStoreElementAdapter extends ResourceElementAdapter
{
	private static final String DS_TYPE = "ds_type";
	private static final String DS_CAPACITY = "ds_capacity";
	private static final String DS_FREE = "ds_free";
	private static final String DS_URL = "ds_url";

	public DataStoreElementAdapter()
	{
		// Each row is {key, name, description}, and the keys must match those tested in
		// internalGetPropertyValue.
		super("lun_list_filter", RSEResources.DSList_FilterType, new String[][] {
			{DS_TYPE, "Type", "File system type"},
			{DS_CAPACITY, "Capacity", "Capacity"},
			{DS_FREE, "Free", "Free space"},
			{DS_URL, "URL", "Datastore URL"}});
	}

	protected Object internalGetPropertyValue(Object key)
	{
		// The view sets propertySourceInput to the element being shown. This cast assumes only
		// DataStoreElement is registered with this adapter.
		DataStoreElement ds = (DataStoreElement) propertySourceInput;
		if (DS_TYPE.equals(key))
		{
			return ds.getType();
		}
		else if (DS_CAPACITY.equals(key))
		{
			return ds.getCapacity();
		}
		else if (DS_FREE.equals(key))
		{
			return ds.getFreeSpace();
		}
		else if (DS_URL.equals(key))
		{
			return ds.getURL();
		}
		// An unknown key yields null, which leaves that property blank.
		return null;
	}
}
