package com.vmware.vide.project.wbis.model.output.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The single child projectnature is marked mandatory only in the derived schema. setProjectnature
 * still accepts null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "projectnature" })
@XmlRootElement(name = "project")
public class Project {

    @XmlElement(required = true)
    protected Projectnature projectnature;

    /**
     * Gets the value of the projectnature property.
     * 
     * @return possible object is {@link Projectnature }
     * 
     */
    public Projectnature getProjectnature() {
        return projectnature;
    }

    /**
     * Sets the value of the projectnature property.
     * 
     * @param value
     *            allowed object is {@link Projectnature }
     * 
     */
    public void setProjectnature(Projectnature value) {
        this.projectnature = value;
    }

}
