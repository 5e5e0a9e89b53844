package com.vmware.vide.project.wbis.model.output.ant;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Each task is a single optional child, so a target holds at most one of each. They are always
 * written in this order, whichever setter ran first, and Ant runs a target's tasks in document
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "delete",
    "mkdir",
    "java",
    "property",
    "antcall",
    "echo",
    "javac",
    "copy",
    "unzip"
})
@XmlRootElement(name = "target")
public class Target {

    // These fields have no annotation, so each maps to a child element named after the field. A
    // null field writes no element.
    protected Delete delete;
    protected Mkdir mkdir;
    protected Java java;
    // In a target this is one property element, unlike the repeating property list in Project.
    protected Property property;
    protected Antcall antcall;
    protected Echo echo;
    protected Javac javac;
    protected Copy copy;
    protected Unzip unzip;
    // depends and description are optional and typed anySimpleType with no adapter, so their text
    // is kept exactly, spaces included.
    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String depends;
    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String description;
    // The only required attribute of a target. Whitespace is collapsed when reading, not when
    // writing.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String name;

    /**
     * Gets the value of the delete property.
     * 
     * @return
     *     possible object is
     *     {@link Delete }
     *     
     */
    public Delete getDelete() {
        return delete;
    }

    /**
     * Sets the value of the delete property.
     * 
     * @param value
     *     allowed object is
     *     {@link Delete }
     *     
     */
    public void setDelete(Delete value) {
        this.delete = value;
    }

    /**
     * Gets the value of the mkdir property.
     * 
     * @return
     *     possible object is
     *     {@link Mkdir }
     *     
     */
    public Mkdir getMkdir() {
        return mkdir;
    }

    /**
     * Sets the value of the mkdir property.
     * 
     * @param value
     *     allowed object is
     *     {@link Mkdir }
     *     
     */
    public void setMkdir(Mkdir value) {
        this.mkdir = value;
    }

    /**
     * Gets the value of the java property.
     * 
     * @return
     *     possible object is
     *     {@link Java }
     *     
     */
    public Java getJava() {
        return java;
    }

    /**
     * Sets the value of the java property.
     * 
     * @param value
     *     allowed object is
     *     {@link Java }
     *     
     */
    public void setJava(Java value) {
        this.java = value;
    }

    /**
     * Gets the value of the property property.
     * 
     * @return
     *     possible object is
     *     {@link Property }
     *     
     */
    public Property getProperty() {
        return property;
    }

    /**
     * Sets the value of the property property.
     * 
     * @param value
     *     allowed object is
     *     {@link Property }
     *     
     */
    public void setProperty(Property value) {
        this.property = value;
    }

    /**
     * Gets the value of the antcall property.
     * 
     * @return
     *     possible object is
     *     {@link Antcall }
     *     
     */
    public Antcall getAntcall() {
        return antcall;
    }

    /**
     * Sets the value of the antcall property.
     * 
     * @param value
     *     allowed object is
     *     {@link Antcall }
     *     
     */
    public void setAntcall(Antcall value) {
        this.antcall = value;
    }

    /**
     * Gets the value of the echo property.
     * 
     * @return
     *     possible object is
     *     {@link Echo }
     *     
     */
    public Echo getEcho() {
        return echo;
    }

    /**
     * Sets the value of the echo property.
     * 
     * @param value
     *     allowed object is
     *     {@link Echo }
     *     
     */
    public void setEcho(Echo value) {
        this.echo = value;
    }

    /**
     * Gets the value of the javac property.
     * 
     * @return
     *     possible object is
     *     {@link Javac }
     *     
     */
    public Javac getJavac() {
        return javac;
    }

    /**
     * Sets the value of the javac property.
     * 
     * @param value
     *     allowed object is
     *     {@link Javac }
     *     
     */
    public void setJavac(Javac value) {
        this.javac = value;
    }

    /**
     * Gets the value of the copy property.
     * 
     * @return
     *     possible object is
     *     {@link Copy }
     *     
     */
    public Copy getCopy() {
        return copy;
    }

    /**
     * Sets the value of the copy property.
     * 
     * @param value
     *     allowed object is
     *     {@link Copy }
     *     
     */
    public void setCopy(Copy value) {
        this.copy = value;
    }

    /**
     * Gets the value of the unzip property.
     * 
     * @return
     *     possible object is
     *     {@link Unzip }
     *     
     */
    public Unzip getUnzip() {
        return unzip;
    }

    /**
     * Sets the value of the unzip property.
     * 
     * @param value
     *     allowed object is
     *     {@link Unzip }
     *     
     */
    public void setUnzip(Unzip value) {
        this.unzip = value;
    }

    /**
     * Gets the value of the depends property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDepends() {
        return depends;
    }

    /**
     * Sets the value of the depends property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDepends(String value) {
        // Ant reads this as a comma-separated list of target names that run before this one.
        this.depends = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

}
