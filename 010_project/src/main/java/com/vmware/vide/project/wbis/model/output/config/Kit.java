package com.vmware.vide.project.wbis.model.output.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Four required children, written in the order common, system, project, wizard. Required is not
 * enforced, so a null child is simply left out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "common",
    "system",
    "project",
    "wizard"
})
@XmlRootElement(name = "kit")
public class Kit {

    @XmlElement(required = true)
    protected Common common;
    // This System is the config class of this package, and within the package it hides
    // java.lang.System. Code here must write java.lang.System to reach the standard one.
    @XmlElement(required = true)
    protected System system;
    // This Project is the config type of this package, not the one in the ant package.
    @XmlElement(required = true)
    protected Project project;
    @XmlElement(required = true)
    protected Wizard wizard;

    /**
     * Gets the value of the common property.
     * 
     * @return
     *     possible object is
     *     {@link Common }
     *     
     */
    public Common getCommon() {
        return common;
    }

    /**
     * Sets the value of the common property.
     * 
     * @param value
     *     allowed object is
     *     {@link Common }
     *     
     */
    public void setCommon(Common value) {
        this.common = value;
    }

    /**
     * Gets the value of the system property.
     * 
     * @return
     *     possible object is
     *     {@link System }
     *     
     */
    public System getSystem() {
        return system;
    }

    /**
     * Sets the value of the system property.
     * 
     * @param value
     *     allowed object is
     *     {@link System }
     *     
     */
    public void setSystem(System value) {
        this.system = value;
    }

    /**
     * Gets the value of the project property.
     * 
     * @return
     *     possible object is
     *     {@link Project }
     *     
     */
    public Project getProject() {
        return project;
    }

    /**
     * Sets the value of the project property.
     * 
     * @param value
     *     allowed object is
     *     {@link Project }
     *     
     */
    public void setProject(Project value) {
        this.project = value;
    }

    /**
     * Gets the value of the wizard property.
     * 
     * @return
     *     possible object is
     *     {@link Wizard }
     *     
     */
    public Wizard getWizard() {
        return wizard;
    }

    /**
     * Sets the value of the wizard property.
     * 
     * @param value
     *     allowed object is
     *     {@link Wizard }
     *     
     */
    public void setWizard(Wizard value) {
        this.wizard = value;
    }

}
