/*
 * Contract for a repository service that looks up one artifact, artifacts by type, dependencies by
 * identifier and package artifacts, fetches textual content from a URL, and holds a username and
 * password.
 */
package com.vmware.vide.vmwbrepository.service.api;

import java.util.List;

public interface IVMWBRepositoryService {

   public static final String ERROR_AUTHFAIL = "Authentication failed.";

   public IArtifact getArtifact(String ident, boolean credentialsRequired) throws Exception;

   public List<IArtifact> getArtifacts(String type) throws Exception;

   public List<IArtifact> getDependencies(String id) throws Exception;

   public List<IArtifact> getVMWBPackagesArtifacts() throws Exception;

   public String getTextualContent(String url);

   public void setCredentials(String username, String password);

   public String getUserName();

   public String getPassword();

   public boolean hasUserName();
}
