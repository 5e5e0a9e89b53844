package com.vmware.vide.project.wbis.model.output.maven;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.vmware.vide.project.wbis.model.output.maven
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Project.Dependencies }
     * 
     */
    public Project.Dependencies createProjectDependencies() {
        return new Project.Dependencies();
    }

    /**
     * Create an instance of {@link Project }
     * 
     */
    public Project createProject() {
        return new Project();
    }

    /**
     * Create an instance of {@link Project.Dependencies.Dependency }
     * 
     */
    public Project.Dependencies.Dependency createProjectDependenciesDependency() {
        return new Project.Dependencies.Dependency();
    }

}
