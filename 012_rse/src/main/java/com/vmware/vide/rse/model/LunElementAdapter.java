/*
 * Supplies the Remote System Explorer view and Properties view with the label, icon, type and
 * property values of a LUN element. The view shows a LUN as a leaf: it has no children, parent or
 * remote identity, and its text and absolute name both come from the element's toString. Property
 * rows come from propertySets. Values are read from the LunElement that the adapter factory stores
 * as the property source input before the Properties view queries this adapter.
 */
package com.vmware.vide.rse.model;

import com.vmware.vide.rse.RSEResources;
import com.vmware.vide.rse.VIDERSEPlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.ui.SystemMenuManager;
import org.eclipse.rse.ui.view.AbstractSystemViewAdapter;
import org.eclipse.rse.ui.view.ISystemRemoteElementAdapter;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 *
 * LunElementAdapter extends AbstractSystemViewAdapter to provide 
 * adapter for LunElement
 * 
 */
public class LunElementAdapter extends AbstractSystemViewAdapter
implements ISystemRemoteElementAdapter
{
	/**
	 * Each row holds the property ID, the display name and the help text, in that order; the ID
	 * must match one of the branches in internalGetPropertyValue, or that row's value is always
	 * null.
	 */
	private final String[][] propertySets = 
//	{"col1", "col2", "col3"} where col1: propertyName col2: propertyValue col3: help description
	{{LUN_ID, "Device ID", "Canonical Name"},
	 {LUN_DEVTYPE, "Device Type", "Device type"},
	 {LUN_VENDOR, "Vendor", "Vendor Name"},
	 {LUN_MODEL, "Model", "Model Name"}};
	
	private static final String LUN_ID = "lun_id";
	private static final String LUN_DEVTYPE = "lun_devtype";
	private static final String LUN_VENDOR = "lun_vendor";
	private static final String LUN_MODEL = "lun_model";
	
	public LunElementAdapter()
	{
		super();
	}
	public void addActions(SystemMenuManager menu, IStructuredSelection selection,Shell parent,String menuGroup)
	{
	}

	public Object[] getChildren(IAdaptable element, IProgressMonitor monitor)
	{
		return null;
	}

	public ImageDescriptor getImageDescriptor(Object element)
	{
		// The same image key is returned for every element, whatever the argument.
		return VIDERSEPlugin.getDefault().getImageDescriptor("lun_list_filter");
	}

	public String getAbsoluteName(Object element)
	{
		// LunElement.toString supplies the name, so any change there changes the name the view
		// uses as well as the label.
		return element.toString();
	}

	public String getAbsoluteParentName(Object element)
	{
		return null;
	}

	public String getText(Object element)
	{
		return element.toString();
	}

	public Object getParent(Object element)
	{
		return null;
	}

	public Object getRemoteParent(Object element, IProgressMonitor monitor)
			throws Exception
	{
		return null;
	}

	public String[] getRemoteParentNamesInUse(Object element,
			IProgressMonitor monitor) throws Exception
	{
		return null;
	}

	public String getRemoteSubType(Object element)
	{
		return null;
	}

	public String getRemoteType(Object element)
	{
		return null;
	}

	public String getRemoteTypeCategory(Object element)
	{
		return null;
	}

	public String getSubSystemConfigurationId(Object element)
	{
		return null;
	}

	public String getType(Object element)
	{
		return RSEResources.LUNList_FilterType;
	}

	public boolean hasChildren(IAdaptable element)
	{
		// Must agree with getChildren returning null, so the tree never offers to expand a LUN.
		return false;
	}

	public boolean refreshRemoteObject(Object oldElement, Object newElement)
	{
		return false;
	}
	
	/**
	 * Return descriptors for all our property sets.
	 * 
	 * @return property descriptors for all the property sets
	 */
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		return internalGetPropertyDescriptors();
	} 

	protected IPropertyDescriptor[] internalGetPropertyDescriptors()
	{
		return VIDERSEPlugin.getDefault().createPropertyDescripters(propertySets);
	}
	
	/**
	 * Return the property value for the given property ID.
	 * 
	 * @param  propertyId    lun property ID
	 * 
	 * @return property value
	 */
	protected Object internalGetPropertyValue(Object propertyId)
	{
		// propertySourceInput is shared adapter state set by ResourcesAdapterFactory.getAdapter;
		// the cast assumes the factory last set it to a LunElement.
		LunElement lunElement = (LunElement) propertySourceInput;
		if (propertyId.equals(LUN_ID)) 
		{
			return lunElement.getCanonicalName();
        } 
		else if (propertyId.equals(LUN_DEVTYPE)) 
		{
			return lunElement.getDeviceType();
        } 
		else if (propertyId.equals(LUN_VENDOR)) 
		{
			return lunElement.getVendor();
        } 
		else if (propertyId.equals(LUN_MODEL)) 
		{
			return lunElement.getModel();
        }
		// Any ID not in propertySets gives no value.
		return null;
	}
}
