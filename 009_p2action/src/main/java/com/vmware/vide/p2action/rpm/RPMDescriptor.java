/*
 * Holds what one RPM file yields from a query: its path, an RPMProvide built from name, version
 * and release, and the given list of required package names, which the accessors return directly.
 */
package com.vmware.vide.p2action.rpm;

import java.nio.file.Path;
import java.util.List;

public class RPMDescriptor {     
    Path filePath;    
    RPMProvide provide;
    
    List< String > requires;

    public RPMDescriptor(Path filePath, String name, String version,
            String release, List< String > requires) {
        this.filePath = filePath;
        this.provide = new RPMProvide(name, version, release);
        this.requires = requires;
    }
    
    public Path filePath() { return filePath; }
    
    public String name() { return provide.name; }

    public String version() { return provide.version; }

    public String release() { return provide.release; }
    
    public RPMProvide provide() { return provide; }
    
    public List< String > requires() { return requires; }
}
