package com.vmware.vide.project.wbis.model.output.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Neither field is annotated, so both map to optional child elements, written as builders then
 * name. Here name is a child element, not an attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "builders",
    "name"
})
@XmlRootElement(name = "build")
public class Build {

    protected Builders builders;
    protected String name;

    /**
     * Gets the value of the builders property.
     * 
     * @return
     *     possible object is
     *     {@link Builders }
     *     
     */
    public Builders getBuilders() {
        return builders;
    }

    /**
     * Sets the value of the builders property.
     * 
     * @param value
     *     allowed object is
     *     {@link Builders }
     *     
     */
    public void setBuilders(Builders value) {
        this.builders = value;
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
