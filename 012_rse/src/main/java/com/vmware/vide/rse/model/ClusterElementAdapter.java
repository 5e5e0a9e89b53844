package com.vmware.vide.rse.model;

/**
 * Adapter of ClusterElement: its name and the "cluster" icon.
 */
public class ClusterElementAdapter extends ResourceElementAdapter
{
	public ClusterElementAdapter()
	{
		super("cluster", "Cluster", new String[0][]);
	}
}
