/*
 * Supplies the Remote System Explorer view and Properties view with the label, icon, type and
 * properties of a physical NIC shown as a leaf. The five rows of propertySets list driver, MAC,
 * PCI, speed and duplex. internalGetPropertyValue reads those from the PNicElement that
 * ResourcesAdapterFactory last set as property source input. Each value comes straight from a
 * PNicElement getter, so a missing NIC record or missing link info appears as an empty value
 * rather than an error.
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
 * This is our property adapter for PNic RSE object
 */

public class PNicElementAdapter extends AbstractSystemViewAdapter
implements ISystemRemoteElementAdapter
{
	/**
	 * Rows are property ID, display name and help text; the ID column is the key passed back to
	 * internalGetPropertyValue, so each ID here needs a matching branch there.
	 */
	private final String[][] propertySets = 
//	{"col1", "col2", "col3"} where col1: propertyName col2: propertyValue col3: help description
	{{PNIC_DRIVER, "Driver", "Driver"},
	 {PNIC_MAC, "MAC", "MAC Address"},
	 {PNIC_PCI, "PCI", "PCI Information"},
	 {PNIC_SPEED, "Speed", "Link Speed"},
	 {PNIC_DUPLEX, "Duplex", "Duplex"}};
	
	private static final String PNIC_DRIVER = "pnic_driver";
	private static final String PNIC_MAC = "pnic_mac";
	private static final String PNIC_PCI = "pnic_pci";
	private static final String PNIC_SPEED = "pnic_speed";
	private static final String PNIC_DUPLEX = "pnic_duplex";
	public PNicElementAdapter()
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
		// One icon is used for every NIC element, whatever the argument.
		return VIDERSEPlugin.getDefault().getImageDescriptor("nic_list_filter");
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
		// The label is the NIC's device name from PNicElement.toString.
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
		return RSEResources.PNicList_FilterType;
	}

	public boolean hasChildren(IAdaptable element)
	{
		// Together with getChildren returning null, this marks a NIC as a leaf in the tree.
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
		// Delegates so both the public and the internal entry points hand out descriptors built
		// from the same table.
		return internalGetPropertyDescriptors();
	} 

	protected IPropertyDescriptor[] internalGetPropertyDescriptors()
	{
		return VIDERSEPlugin.getDefault().createPropertyDescripters(propertySets);
	}
	
	/**
	 * Return the property value for the given property ID.
	 * @param propertyId    Description property ID
	 * @return property value
	 */
	protected Object internalGetPropertyValue(Object propertyId)
	{
		// Relies on the factory having set propertySourceInput to this NIC before the Properties
		// view asks for values.
		PNicElement pnicElement = (PNicElement) propertySourceInput;
		if (propertyId.equals(PNIC_DRIVER))
		{
			return pnicElement.getDriver();
		}
		else if (propertyId.equals(PNIC_MAC))
		{
			return pnicElement.getMAC();
		}
		else if (propertyId.equals(PNIC_PCI))
		{
			return pnicElement.getPCI();
		}
		else if (propertyId.equals(PNIC_SPEED))
		{
			// Speed and duplex are already formatted text, such as "100 Mbps" and "Full".
			return pnicElement.getSpeed();
		}
		else if (propertyId.equals(PNIC_DUPLEX))
		{
			return pnicElement.getDuplex();
		}
		// Any unknown ID gives no value.
		return null;
	}
}
