/*
 * Supplies the Remote System Explorer view and Properties view with the label, icon, type,
 * properties and children of a virtual switch. It is the only adapter in this group with children:
 * hasChildren always answers true, and getChildren asks the VSwitchElement for its port groups,
 * which the factory then maps to PortGroupElementAdapter. Property rows cover port counts, MTU and
 * uplinks. They are read from the VSwitchElement that ResourcesAdapterFactory last set as property
 * source input.
 */
package com.vmware.vide.rse.model;

import com.vmware.vide.rse.RSEResources;
import com.vmware.vide.rse.VIDERSEPlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.ui.SystemMenuManager;
import org.eclipse.rse.ui.view.AbstractSystemViewAdapter;
import org.eclipse.rse.ui.view.ISystemRemoteElementAdapter;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * 
 * This is our property adapter for VSwitch RSE object.
 */

public class VSwitchElementAdapter extends AbstractSystemViewAdapter
implements ISystemRemoteElementAdapter
{
	/**
	 * Rows are property ID, display name and help text; each ID needs a matching branch in
	 * internalGetPropertyValue.
	 */
	private final String[][] propertySets = 
//	{"col1", "col2", "col3"} where col1: propertyName col2: propertyValue col3: help description
	{{VS_PORT, "NumPorts", "Number of ports on this virtual switch"},
	 {VS_FPORT, "Free NumPorts", "Number of available ports on this virtual switch"},
	 {VS_MTU, "MTU", "MTU"},
	 {VS_UPLINK, "Uplinks", "Uplink Nics"}};
	
	private static final String VS_PORT = "vs_port";
	private static final String VS_FPORT = "vs_fport";
	private static final String VS_MTU = "vs_mtu";
	private static final String VS_UPLINK = "vs_uplink";
	public VSwitchElementAdapter()
	{
		super();
	}
	public void addActions(SystemMenuManager menu, IStructuredSelection selection,Shell parent,String menuGroup)
	{
	}

	public Object[] getChildren(IAdaptable element, IProgressMonitor monitor)
	{
		// The cast assumes the element is a VSwitchElement; each expansion triggers a fresh
		// network lookup through getPortGroup.
		return ((VSwitchElement) element).getPortGroup();
	}
	
	public ImageDescriptor getImageDescriptor(Object element)
	{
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
		return RSEResources.VSwitchList_FilterType;
	}

	public boolean hasChildren(IAdaptable element)
	{		
		// Always true, so the expand arrow appears even when the lookup later returns no port
		// groups.
		return true;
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
		return VIDERSEPlugin.getDefault().createPropertyDescripters(propertySets);
	}
	
	/**
	 * Return the property value for the given property ID.
	 * 
	 * @param  propertyId    property ID
	 * @return property value
	 */
	protected Object internalGetPropertyValue(Object propertyId)
	{
		VSwitchElement vsElement = (VSwitchElement) propertySourceInput;
		if (propertyId.equals(VS_PORT))
		{
			// The int port counts are autoboxed to Integer for the property value.
			return vsElement.getNumPorts();
		}
		else if (propertyId.equals(VS_FPORT))
		{
			return vsElement.getNumPortsAvailable();
		}
		else if (propertyId.equals(VS_MTU))
		{
			return vsElement.getMTU();
		}
		else if (propertyId.equals(VS_UPLINK))
		{
			// The value is a List of physical NIC names taken from the switch's NIC keys.
			return vsElement.getUplinks();
		}
		// Unknown IDs give no value.
		return null;
	}

	/**
	 * Returning true lets RSE fetch this switch's children as a deferred query, so the host lookup
	 * in getPortGroup does not have to run in the foreground when the node is expanded.
	 */
	public boolean supportsDeferredQueries(ISubSystem ss) 
	{
		return true;
	}
}
