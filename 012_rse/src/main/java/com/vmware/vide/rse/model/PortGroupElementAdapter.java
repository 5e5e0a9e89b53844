/*
 * Supplies the Remote System Explorer view and Properties view with the label, icon, type and
 * properties of a port group shown as a leaf under a virtual switch. propertySets defines the
 * VLAN, used-ports and uplinks rows. internalGetPropertyValue reads them from the PortGroupElement
 * that ResourcesAdapterFactory last stored as property source input. The type string is a literal
 * here, while the sibling adapters take theirs from RSEResources.
 */
package com.vmware.vide.rse.model;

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
 * This is our property adapter for PortGroup RSE object.
 * 
 */
public class PortGroupElementAdapter extends AbstractSystemViewAdapter 
implements ISystemRemoteElementAdapter 
{
	/**
	 * Rows are property ID, display name and help text; IDs must match the branches in
	 * internalGetPropertyValue.
	 */
	private final String[][] propertySets =
	//	{"col1", "col2", "col3"} where col1: propertyName col2: propertyValue col3: help description
	{{PG_VLAN, "VLAN ID", "VLAN ID"}, 
	 {PG_UPORT, "Used Ports", "Number of ports used in the portgroup"},
	 {PG_UPLINK, "Uplinks", "Uplink list of the portgroup"}};
	
	private static final String PG_VLAN = "pg_vlan";
	private static final String PG_UPORT = "pg_uport";
	private static final String PG_UPLINK = "pg_uplink";
	
	public PortGroupElementAdapter()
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
		// The image key is the same one VSwitchElementAdapter uses, so port groups and virtual
		// switches share an icon.
		return VIDERSEPlugin.getDefault().getImageDescriptor("vs_list_filter");
	}
	
	public String getAbsoluteName(Object element)
	{
		return element.toString();
	}
	
	public String getAbsoluteParentName(Object element)
	{
		return null;
	}
	
	public String getText(Object element)
	{
		// The label is the port group's name from PortGroupElement.toString.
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
		return "Port Group";
	}
	
	public boolean hasChildren(IAdaptable element)
	{
		// Port groups are leaves; getChildren returning null agrees with this.
		return false;
	}
	
	public boolean refreshRemoteObject(Object oldElement, Object newElement)
	{
		return false;
	}
	
	/**
	 * Return descriptors for all our property sets.
	 */
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		return internalGetPropertyDescriptors();
	}
	
	protected IPropertyDescriptor[] internalGetPropertyDescriptors()
	{
		return VIDERSEPlugin.getDefault().createPropertyDescripters(
				propertySets);
	}
	
	/**
	 * Return the property value for the given property ID.
	 * @param propertyId    Description property ID
	 * @return property value
	 */
	protected Object internalGetPropertyValue(Object propertyId)
	{
		// The cast assumes the factory set propertySourceInput to a PortGroupElement before the
		// Properties view asked for values.
		PortGroupElement pgElement = (PortGroupElement)propertySourceInput;
		if (propertyId.equals(PG_VLAN))
		{
			return pgElement.getVLanId();
		}
		else if (propertyId.equals(PG_UPORT))
		{
			return pgElement.getUsedPorts();
		}
		else if (propertyId.equals(PG_UPLINK))
		{
			// The value is a List of active uplink NIC names, possibly empty or null as
			// PortGroupElement.getUplinks describes.
			return pgElement.getUplinks();
		}
		// Unknown IDs give no value.
		return null;
	}
}
