package com.vmware.vide.vmwbrepository.service.api;

import java.util.List;

/**
 * Implementations are created from the extension point that VMWBRepositoryService reads; only
 * getTextualContent declares no checked exception.
 */
public interface IVMWBRepositoryService {

   public static final String ERROR_AUTHFAIL = "Authentication failed.";

   public IArtifact getArtifact(String id, boolean update) throws Exception;

   public List<IArtifact> getArtifacts(String query) throws Exception;

   public List<IArtifact> getDependencies(String query) throws Exception;

   public List<IArtifact> getVMWBPackagesArtifacts() throws Exception;

   public String getTextualContent(String url);

   public void setCredentials(String username, String password);

   public String getUserName();

   public String getPassword();

   public boolean hasUserName();
}
