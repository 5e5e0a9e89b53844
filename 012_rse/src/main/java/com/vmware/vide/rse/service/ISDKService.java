/*
 * Declares an RSE service that hands out a host system handle and arrays of host inventory
 * elements: virtual machines, SCSI LUNs, HBAs, datastores, virtual switches and physical NICs.
 */
package com.vmware.vide.rse.service;

import com.vmware.vide.rse.model.DataStoreElement;
import com.vmware.vide.rse.model.HBAElement;
import com.vmware.vide.rse.model.LunElement;
import com.vmware.vide.rse.model.PNicElement;
import com.vmware.vide.rse.model.VSwitchElement;
import com.vmware.vide.rse.model.VirtualMachineElement;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.HostSystem;

import java.rmi.RemoteException;

import org.eclipse.rse.services.IService;

public interface ISDKService extends IService {
	/**
	 * Only this getter declares checked faults and RemoteException; the list getters return arrays
	 * and declare no checked exceptions.
	 */
	HostSystem getHostSystem() throws InvalidProperty, RuntimeFault,
			RemoteException;

	VirtualMachineElement[] getVirtualMachineList();

	LunElement[] getSCSILunList();

	HBAElement[] getHBAList();

	DataStoreElement[] getDataStoreList();

	VSwitchElement[] getVSwtichList();

	PNicElement[] getPNicList();
}
