package com.vmware.vide.rse.model;

/**
 * Adapter of FolderElement: its name and the "folder" icon.
 */
public class FolderElementAdapter extends ResourceElementAdapter
{
	public FolderElementAdapter()
	{
		super("folder", "Folder", new String[0][]);
	}
}
