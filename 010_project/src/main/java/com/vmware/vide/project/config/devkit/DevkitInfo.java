/*
 * Describes one development kit: its id, type, name, version, description and a project identity
 * looked up through ProjectManager. During construction it reads the kit's project nature entries
 * from InitPlugin configuration and indexes them by nature id. Each query method takes an array of
 * nature ids, skips ids the kit does not define, and gathers root paths, ordered properties or
 * nature info from the matching natures. `updateProjectNature` applies those natures to an Eclipse
 * project and stores their properties. Resources are kept per type, and the first one registered
 * wins.
 */
package com.vmware.vide.project.config.devkit;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.init.InitPlugin;
import com.vmware.vide.project.config.resource.AbstractProjectResource;
import com.vmware.vide.project.manager.AbstractProjectIdentity;
import com.vmware.vide.project.manager.ProjectManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

public class DevkitInfo {
    /**
     * Configuration key path, read under the kit id, that lists the kit's project nature entries.
     */
    final static private String KEYPATH_PROJECTNATURE = "project.projectnature";
    
    private final String devkitid;
    private final String devkittype;
    private final String devkitname;
    private final String devkitdesc;
    private final String devkitversion;

    /**
     * Filled once by `setProjectNatures` during construction and keyed by nature id, so a later
     * entry with the same id replaces an earlier one.
     */
    private Hashtable<String, ProjectNatureInfo> projectnatures;
    
    private final Hashtable<String, AbstractProjectResource> resources = new Hashtable<String, AbstractProjectResource>();
    private final AbstractProjectIdentity projectidentity;
    
    /**
     * Throws when the id is null or empty, or when no project identity extension matches.
     * `setProjectNatures` runs last because it reads configuration stored under `devkitid`.
     */
    public DevkitInfo(String id, String type, String name, String version, String projectidentityid, String desc) throws Exception {
        this.devkitid = id;
        if ((this.devkitid == null) || this.devkitid.isEmpty()) throw new Exception("Invalid devlopment kit ID");
        this.devkittype = type;
        this.devkitname = name;
        this.devkitversion = version;
        this.devkitdesc = desc;        
        this.projectidentity = ProjectManager.getProjectIdentity(projectidentityid);
        if ( this.projectidentity == null ) throw new Exception("Unable to find a matched project identity extension");
        setProjectNatures();
    }

    public DevkitInfo(String id, Map<String, String> values) throws Exception {
        this(id, ConfigUtil.lookupString(values,"type"), ConfigUtil.lookupString(values,"name"),
                ConfigUtil.lookupString(values,"version"), ConfigUtil.lookupString(values,"projectidentity"), 
                ConfigUtil.lookupString(values,"description") );
    }


    public String getId() {
        return this.devkitid;
    }

    public String getType() {
        return this.devkittype;
    }

    public String getName() {
        return this.devkitname;
    }

    public String getVersion() {
        return this.devkitversion;
    }

    public String getDescription() {
        return this.devkitdesc;
    }

    public AbstractProjectIdentity getProjectIdentity() {
        return this.projectidentity;
    }

    /**
     * Returns null when the kit does not define the nature or when that nature has no project root
     * path property.
     */
    public String getDevkitProjectRootPath(String natureid) {        
        String projectrootpath = null;
        if ( this.projectnatures.containsKey(natureid) ) {
            projectrootpath = this.projectnatures.get(natureid).getProperty(ProjectProperty.getProjectRootPathPropertyID());
        }
        return projectrootpath;
    }
    
    /**
     * Merges in the order of `natureids`. A key that several natures define keeps the position of
     * its first occurrence and takes the value from the last one. For example, if natures A then B
     * both define x, x sits where A put it but holds B's value.
     */
    public LinkedHashMap<String, ProjectProperty> getOrderedProjectProperties(String[] natureids ) {
        LinkedHashMap<String, ProjectProperty> properties = new LinkedHashMap<String, ProjectProperty>();
        for ( String natureid : natureids ) {
            if (this.projectnatures.containsKey(natureid)) {
                ProjectNatureInfo pni = this.projectnatures.get(natureid);         
                LinkedHashMap<String, ProjectProperty> props = pni.getOrderedProjectProperties();
                if (( props != null ) && ( props.size() > 0)) properties.putAll(props);
            }
        }
        return properties;
    }
    
    /**
     * An unknown nature id is skipped, so an array with no known ids returns true. One failed
     * property write makes the result false, but the remaining natures are still processed.
     */
    public boolean updateProjectNature(String[] natureids, IProject project, File projectfile) {
        boolean success = true;
        for ( String natureid : natureids ) {
            if (this.projectnatures.containsKey(natureid)) {
                // Create Project Nature
                ProjectManager.getDefault().createVMwareDevkitProjectNature(project, natureid, this.devkitid, this.devkittype);
                ProjectNatureInfo pni = this.projectnatures.get(natureid);
                if ( ! ProjectManager.putProjectProperties(project, pni.getProperties(projectfile), true) ) success = false;
            }
        }
        return success;
    }
    
    /**
     * A second resource for a type already present is ignored.
     */
    public void addResource(String type, AbstractProjectResource resource) {
        if (!this.resources.containsKey(type)) this.resources.put(type, resource);       
    }
    
    public AbstractProjectResource getResource(String resourceid) {
        if (this.resources.containsKey(resourceid)) return this.resources.get(resourceid);
        return null;
    }
    
    @SuppressWarnings("unchecked")
    private void setProjectNatures() {
        this.projectnatures = new Hashtable<String, ProjectNatureInfo>();        
        // Each list element is a map of candidates; the first candidate that forms a valid
        // ProjectNatureInfo is kept and the rest of that element is skipped. An element with no
        // valid candidate adds nothing.
        ArrayList<Map<String, Object>> natures =  InitPlugin.getDefault().getAllNodeValues(this.devkitid, KEYPATH_PROJECTNATURE);
        // With no entries the table stays empty, so every nature query finds nothing.
        if ((natures == null) || (natures.size() == 0)) return;       
        for ( int i = 0; i < natures.size(); i++ ) {
            Map<String, Object> natureinfo = natures.get(i);
            Iterator<String> it = natureinfo.keySet().iterator();
            while (it.hasNext()) {
                ProjectNatureInfo nature = new ProjectNatureInfo(this, natureinfo.get(it.next()));
                if (nature.isValid()) {
                    this.projectnatures.put(nature.getNatureId(), nature);
                    break;
                }
            }
        }
    }
    
    public Map<String, String> getSystemProperties() {
        return InitPlugin.getDefault().getSystemOptions(this.devkitid);
    }
    
    /**
     * The result follows the order of `natureids`; unknown ids are skipped and a repeated id
     * appears once per occurrence.
     */
    public ProjectNatureInfo[] getProjectNatureInfo(String[] natureids) {
        ArrayList<ProjectNatureInfo> natures = new ArrayList<ProjectNatureInfo>();
        for ( String natureid : natureids ) {
            if (this.projectnatures.containsKey(natureid)) {
                natures.add(this.projectnatures.get(natureid));
            }
        }
        return natures.toArray(new ProjectNatureInfo[natures.size()]);
    }
}
