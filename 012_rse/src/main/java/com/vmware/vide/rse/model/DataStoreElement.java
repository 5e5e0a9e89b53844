/*
 * Wraps a datastore for the Remote Systems view and reads its summary once, in the constructor.
 * After that, every getter answers from that same snapshot, so later changes on the server show
 * only in a new element. With a null datastore the summary is null and each getter returns null.
 * Capacity and free space are shown in whole megabytes.
 */
package com.vmware.vide.rse.model;

import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.mo.Datastore;

import org.eclipse.rse.core.subsystems.AbstractResource;
import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 *
 * DataStoreElement represents a datastore of the host. The summary is read once, here.
 */
public class DataStoreElement extends AbstractResource
{
	private final Datastore dataStore;
	/**
	 * Snapshot taken once at construction. It is null only when the datastore passed in was null.
	 */
	private final DatastoreSummary summary;

	public DataStoreElement(Datastore dataStore, ISubSystem parentSubSystem)
	{
		super(parentSubSystem);
		this.dataStore = dataStore;
		summary = dataStore == null ? null : dataStore.getSummary();
	}

	public Datastore getDataStore()
	{
		return dataStore;
	}

	public String getName()
	{
		return summary == null ? null : summary.getName();
	}

	public String getType()
	{
		return summary == null ? null : summary.getType();
	}

	public String getURL()
	{
		return summary == null ? null : summary.getUrl();
	}

	/**
	 * Capacity in MB, e.g. 1073741824 bytes give "1024 MB".
	 */
	public String getCapacity()
	{
		// Integer division drops the remainder, so 1500000000 bytes become "1430 MB", not 1431.
		return summary == null ? null : summary.getCapacity() / (1024 * 1024) + " MB";
	}

	public String getFreeSpace()
	{
		return summary == null ? null : summary.getFreeSpace() / (1024 * 1024) + " MB";
	}

	public String toString()
	{
		// May return null when there is no summary, so the view text then comes from a null name.
		return getName();
	}
}
