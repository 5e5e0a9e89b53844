/*
 * Shared base of the view adapters for leaf inventory elements such as datastores, storage
 * adapters, hosts, folders and datacenters. A subclass supplies only an icon id, a type label and
 * a property table, and overrides internalGetPropertyValue when the table is not empty. Text and
 * absolute name both come from the element's toString. These elements have no parent, no children
 * and no remote type, and are never refreshed in place. Every element is reported as belonging to
 * the resources subsystem configuration.
 */
package com.vmware.vide.rse.model;

import com.vmware.vide.rse.VIDERSEPlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.rse.ui.view.AbstractSystemViewAdapter;
import org.eclipse.rse.ui.view.ISystemRemoteElementAdapter;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Common part of the adapters of leaf inventory elements: the text is the element's toString, the
 * icon a registered image id, and the properties a {key, name, description} table.
 */
abstract class ResourceElementAdapter extends AbstractSystemViewAdapter implements ISystemRemoteElementAdapter
{
	/**
	 * Looked up in the plugin's image registry each time an image is asked for.
	 */
	private final String iconId;
	private final String type;
	/**
	 * Rows of {key, name, description}. An empty table gives no properties.
	 */
	private final String[][] propertySets;

	ResourceElementAdapter(String iconId, String type, String[][] propertySets)
	{
		this.iconId = iconId;
		this.type = type;
		this.propertySets = propertySets;
	}

	public String getText(Object element)
	{
		// Element text is whatever toString gives, so a LunElement shows its display name, or its
		// canonical name when it has none.
		return String.valueOf(element);
	}

	public ImageDescriptor getImageDescriptor(Object element)
	{
		return VIDERSEPlugin.getDefault().getImageDescriptor(iconId);
	}

	public String getType(Object element)
	{
		return type;
	}

	public String getAbsoluteName(Object element)
	{
		return String.valueOf(element);
	}

	public Object getParent(Object element)
	{
		// Leaf elements have no parent and no children, so the view never expands them.
		return null;
	}

	public boolean hasChildren(IAdaptable element)
	{
		return false;
	}

	public Object[] getChildren(IAdaptable element, IProgressMonitor monitor)
	{
		return null;
	}

	public String getAbsoluteParentName(Object element)
	{
		return null;
	}

	public Object getRemoteParent(Object element, IProgressMonitor monitor) throws Exception
	{
		return null;
	}

	public String[] getRemoteParentNamesInUse(Object element, IProgressMonitor monitor) throws Exception
	{
		return null;
	}

	public String getRemoteType(Object element)
	{
		return null;
	}

	public String getRemoteSubType(Object element)
	{
		return null;
	}

	public String getRemoteTypeCategory(Object element)
	{
		return null;
	}

	public String getSubSystemConfigurationId(Object element)
	{
		// Must stay equal to the resources subsystem configuration id so the view can map these
		// elements back to their subsystem.
		return "vide.rse.subsystem.resources";
	}

	public boolean refreshRemoteObject(Object oldElement, Object newElement)
	{
		// Returning false tells the view these elements are not updated in place.
		return false;
	}

	protected IPropertyDescriptor[] internalGetPropertyDescriptors()
	{
		// Turns the {key, name, description} rows into property descriptors. The keys must match
		// the ones the subclass tests in internalGetPropertyValue.
		return VIDERSEPlugin.getDefault().createPropertyDescripters(propertySets);
	}
}
