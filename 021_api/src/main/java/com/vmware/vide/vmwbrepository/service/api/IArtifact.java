/*
 * Exposes an artifact's identifier, package URL and package size in bytes.
 */
package com.vmware.vide.vmwbrepository.service.api;

public interface IArtifact {

   public String getPackageUrl();

   public int getPackageSizeInBytes();

   public String getId();
}
