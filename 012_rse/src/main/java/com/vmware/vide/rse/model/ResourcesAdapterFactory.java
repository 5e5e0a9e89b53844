/*
 * Maps each model element type to its view adapter and returns it from getAdapter. One adapter
 * instance per element type is created with the factory and reused for every element of that type.
 * When the requested adapter type is IPropertySource, the factory also stores the element as that
 * adapter's property source input. That stored element is what the adapter's
 * internalGetPropertyValue later casts and reads.
 */
package com.vmware.vide.rse.model;

import org.eclipse.rse.ui.view.AbstractSystemRemoteAdapterFactory;
import org.eclipse.rse.ui.view.AbstractSystemViewAdapter;
import org.eclipse.rse.ui.view.ISystemViewElementAdapter;
import org.eclipse.ui.views.properties.IPropertySource;

public class ResourcesAdapterFactory extends AbstractSystemRemoteAdapterFactory
{
	/**
	 * Adapters are shared across all elements of a type, so their property source input reflects
	 * only the most recent IPropertySource request.
	 */
	private VirtualMachineElementAdapter vmAdapter = new VirtualMachineElementAdapter();
	private LunElementAdapter lunAdapter = new LunElementAdapter();
	private HBAElementAdapter hbaAdapter = new HBAElementAdapter();
	private DataStoreElementAdapter dsAdapter = new DataStoreElementAdapter();
	private VSwitchElementAdapter vsAdapter = new VSwitchElementAdapter(); 
	private PNicElementAdapter pnicAdapter = new PNicElementAdapter();
	private PortGroupElementAdapter pgAdapter = new PortGroupElementAdapter();
	private ClusterElementAdapter clAdapter = new ClusterElementAdapter();
	private DataCenterElementAdapter dcAdapter = new DataCenterElementAdapter();
	private FolderElementAdapter fdAdapter = new FolderElementAdapter();
	private HostSystemElementAdapter hsAdapter = new HostSystemElementAdapter();
	
	/**
	 * Checks run in order and the first instanceof match wins; an object of none of these types
	 * gives null.
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType)
	{
		AbstractSystemViewAdapter adapter = null;
		
		if (adaptableObject instanceof VirtualMachineElement)
		{
			adapter = vmAdapter;
		}
		else if (adaptableObject instanceof LunElement)
		{
			adapter = lunAdapter;
		}
		else if (adaptableObject instanceof HBAElement)
		{
			adapter = hbaAdapter;
		}
		else if (adaptableObject instanceof DataStoreElement)
		{
			adapter = dsAdapter;
		}
		else if (adaptableObject instanceof VSwitchElement)
		{
			adapter = vsAdapter;
		}
		else if (adaptableObject instanceof PNicElement)
		{
			adapter = pnicAdapter;
		}
		else if (adaptableObject instanceof PortGroupElement)
		{
			adapter = pgAdapter;
		}
		else if (adaptableObject instanceof ClusterElement)
		{
			adapter = clAdapter;
		}
		else if (adaptableObject instanceof DataCenterElement)
		{
			adapter = dcAdapter;
		}
		else if (adaptableObject instanceof FolderElement)
		{
			adapter = fdAdapter;
		}
		else if (adaptableObject instanceof HostSystemElement)
		{
			adapter = hsAdapter;
		}
		// Only a Properties view request updates the input; other adapter types get the shared
		// adapter without changing which element it reads properties from.
		if ((adapter != null) && (adapterType == IPropertySource.class))
		{
			((ISystemViewElementAdapter) adapter).setPropertySourceInput(adaptableObject);
		}
        return adapter;	

	}

}
