/*
 * JAXB binding for a Maven POM root element: required modelVersion, groupId, artifactId and
 * version, optional packaging, and an optional dependencies wrapper. The nested static classes
 * give the dependencies/dependency nesting, and each level writes its elements in the order its
 * propOrder lists. Only these elements are mapped.
 */
package com.vmware.vide.project.wbis.model.output.maven;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A Maven POM with its coordinates and dependencies.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "modelVersion", "groupId", "artifactId", "version", "packaging", "dependencies" })
@XmlRootElement(name = "project")
public class Project {

    @XmlElement(required = true)
    protected String modelVersion;
    @XmlElement(required = true)
    protected String groupId;
    @XmlElement(required = true)
    protected String artifactId;
    @XmlElement(required = true)
    protected String version;
    protected String packaging;
    // Null means no dependencies element is written; a caller must create one and set it before
    // adding entries.
    protected Project.Dependencies dependencies;

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String value) {
        this.modelVersion = value;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String value) {
        this.groupId = value;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String value) {
        this.artifactId = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getPackaging() {
        return packaging;
    }

    public void setPackaging(String value) {
        this.packaging = value;
    }

    // Can return null; code that adds dependencies must check and set a wrapper first.
    public Project.Dependencies getDependencies() {
        return dependencies;
    }

    public void setDependencies(Project.Dependencies value) {
        this.dependencies = value;
    }

    // Anonymous type for the dependencies wrapper element; its only content is the repeated
    // dependency list.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "dependency" })
    public static class Dependencies {

        protected List<Project.Dependencies.Dependency> dependency;

        // Creates the list on first use; entries added to it are written as dependency elements in
        // list order.
        public List<Project.Dependencies.Dependency> getDependency() {
            if (dependency == null) {
                dependency = new ArrayList<Project.Dependencies.Dependency>();
            }
            return this.dependency;
        }

        // One dependency element: groupId and artifactId required, version optional.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "groupId", "artifactId", "version" })
        public static class Dependency {

            @XmlElement(required = true)
            protected String groupId;
            @XmlElement(required = true)
            protected String artifactId;
            // Optional; a null version is left out of the written XML.
            protected String version;

            public String getGroupId() {
                return groupId;
            }

            public void setGroupId(String value) {
                this.groupId = value;
            }

            public String getArtifactId() {
                return artifactId;
            }

            public void setArtifactId(String value) {
                this.artifactId = value;
            }

            public String getVersion() {
                return version;
            }

            public void setVersion(String value) {
                this.version = value;
            }
        }
    }
}
