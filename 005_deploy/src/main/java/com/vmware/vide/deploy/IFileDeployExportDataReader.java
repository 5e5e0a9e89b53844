package com.vmware.vide.deploy;

import java.util.List;

import org.eclipse.core.resources.IResource;

/**
 * Read-only view of one file deploy operation.
 */
public interface IFileDeployExportDataReader {
   String getName();

   String getTargetDestination();

   String getTargetType();

   boolean getCreateEntireDirsOption();

   List<IResource> getResources();
}
