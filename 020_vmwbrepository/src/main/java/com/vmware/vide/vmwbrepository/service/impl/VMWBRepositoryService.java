/*
 * Implements the repository service interface by forwarding each call to one WebServiceController
 * held for the service's lifetime. Artifact lookups, dependency lists, package listings and text
 * content all come from that controller. List results are copied element by element into new lists
 * typed as IArtifact. Credentials passed to setCredentials go to the same controller, which
 * getUserName, getPassword and hasUserName also read from.
 */
package com.vmware.vide.vmwbrepository.service.impl;

import com.vmware.vide.vmwbrepository.Artifact;
import com.vmware.vide.vmwbrepository.WebServiceController;
import com.vmware.vide.vmwbrepository.service.api.IArtifact;
import com.vmware.vide.vmwbrepository.service.api.IVMWBRepositoryService;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository service that delegates to a {@link WebServiceController}.
 */
public class VMWBRepositoryService implements IVMWBRepositoryService {

    /**
     * Created once per service object and never reassigned, so any state the controller keeps,
     * such as credentials, is shared by all calls on this service.
     */
    private final WebServiceController webController = new WebServiceController();
    
    /* (non-Javadoc)
     * @see com.vmware.vide.vmwbrepository.service.api.IVMWBRepositoryService#getArtifact(java.lang.String, boolean)
     */
    @Override
    public IArtifact getArtifact(String ident, boolean credentialsRequired) throws Exception {
        return webController.getArtifact(ident, credentialsRequired);
    }
    
    /* (non-Javadoc)
     * @see com.vmware.vide.vmwbrepository.service.api.IVMWBRepositoryService#getArtifacts(java.lang.String)
     */
    @Override
    public List<IArtifact> getArtifacts(String type)throws Exception{
       List<Artifact> artifacts = new ArrayList<Artifact>();
       // The controller fills the supplied list instead of returning one, so the list must exist
       // before this call.
       webController.getArtifacts(artifacts, type);
       // The copy is required because a List<Artifact> cannot be returned as a List<IArtifact>
       // under Java generics, even though each Artifact can be added as an IArtifact; the order of
       // the elements is kept.
       List<IArtifact> results = new ArrayList<IArtifact>();
       for (Artifact a : artifacts) {
           results.add(a);
       }
       return results;
    }
    
    /* (non-Javadoc)
     * @see com.vmware.vide.vmwbrepository.service.api.IVMWBRepositoryService#getDependencies(java.lang.String)
     */
    @Override
    public List<IArtifact> getDependencies(String id) throws Exception{
        // Here the controller returns its own list, which is then copied into an IArtifact list
        // the same way as in getArtifacts.
        List<Artifact> artifacts = webController.getDependencies(id);
        List<IArtifact> results = new ArrayList<IArtifact>();
        for (Artifact a : artifacts) {
            results.add(a);
        }
        return results;
    }
    
    @Override
    public List<IArtifact> getVMWBPackagesArtifacts() throws Exception {
        List<Artifact> artifacts = webController.getVMWBPackagesArtifacts();
        List<IArtifact> results = new ArrayList<IArtifact>();
        for (Artifact a : artifacts) {
            results.add(a);
        }
        return results;
    }
    
    /* (non-Javadoc)
     * @see com.vmware.vide.vmwbrepository.service.api.IVMWBRepositoryService#getTextualContent(java.lang.String)
     */
    @Override
    public String getTextualContent(String name) {
        return this.webController.getTextualContent(name);
    }
     
    /* (non-Javadoc)
     * @see com.vmware.vide.vmwbrepository.service.api.IVMWBRepositoryService#setCredentials(java.lang.String, java.lang.String)
     */
    @Override
    public void setCredentials(String username, String password){
        this.webController.setCredentials(username, password);
    }
    
    /* (non-Javadoc)
     * @see com.vmware.vide.vmwbrepository.service.api.IVMWBRepositoryService#getUserName()
     */
    @Override
    public String getUserName(){
        return this.webController.getUserName();
    }
    
    /* (non-Javadoc)
     * @see com.vmware.vide.vmwbrepository.service.api.IVMWBRepositoryService#getPassword()
     */
    @Override
    public String getPassword(){
        return this.webController.getPassword();
    }
    
    /* (non-Javadoc)
     * @see com.vmware.vide.vmwbrepository.service.api.IVMWBRepositoryService#hasUserName()
     */
    @Override
    public boolean hasUserName(){
        // Gives true only for a non-null, non-empty name, so a name made only of spaces still
        // counts as present; the null check must come first so isEmpty is never called on null.
        if (this.webController.getUserName() != null && !this.webController.getUserName().isEmpty()){
            return true;
        }
        return false;
    }

   
}
