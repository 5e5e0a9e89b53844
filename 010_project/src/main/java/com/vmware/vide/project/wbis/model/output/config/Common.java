/*
 * JAXB binding for a common element with required id, name and projectidentity and optional title
 * and description, bound by field.
 */
package com.vmware.vide.project.wbis.model.output.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "id", "name", "title", "description", "projectidentity" })
@XmlRootElement(name = "common")
public class Common {

    // propOrder fixes the output order id, name, title, description, projectidentity; a new field
    // must be added to propOrder too, or JAXB rejects the class.
    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String name;
    // Optional, like description: left null when the element is absent.
    protected String title;
    protected String description;
    @XmlElement(required = true)
    protected String projectidentity;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getProjectidentity() {
        return projectidentity;
    }

    public void setProjectidentity(String value) {
        this.projectidentity = value;
    }

}
