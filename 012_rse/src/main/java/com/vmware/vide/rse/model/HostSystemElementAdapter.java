package com.vmware.vide.rse.model;

/**
 * Adapter of HostSystemElement: its name and the "host" icon.
 */
public class HostSystemElementAdapter extends ResourceElementAdapter
{
	public HostSystemElementAdapter()
	{
		super("host", "Host", new String[0][]);
	}
}
