package com.vmware.vide.project.wbis.model.output.ant;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Writes patternset before fileset, following propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "patternset",
    "fileset"
})
@XmlRootElement(name = "unzip")
public class Unzip {

    // Both children are marked required, but nothing enforces it, so a null child is just missing
    // from the output.
    @XmlElement(required = true)
    protected Patternset patternset;
    @XmlElement(required = true)
    protected Fileset fileset;
    // dest has no whitespace adapter, so its text is kept as read or set.
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String dest;

    /**
     * Gets the value of the patternset property.
     * 
     * @return
     *     possible object is
     *     {@link Patternset }
     *     
     */
    public Patternset getPatternset() {
        return patternset;
    }

    /**
     * Sets the value of the patternset property.
     * 
     * @param value
     *     allowed object is
     *     {@link Patternset }
     *     
     */
    public void setPatternset(Patternset value) {
        this.patternset = value;
    }

    /**
     * Gets the value of the fileset property.
     * 
     * @return
     *     possible object is
     *     {@link Fileset }
     *     
     */
    public Fileset getFileset() {
        return fileset;
    }

    /**
     * Sets the value of the fileset property.
     * 
     * @param value
     *     allowed object is
     *     {@link Fileset }
     *     
     */
    public void setFileset(Fileset value) {
        this.fileset = value;
    }

    /**
     * Gets the value of the dest property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDest() {
        return dest;
    }

    /**
     * Sets the value of the dest property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDest(String value) {
        this.dest = value;
    }

}
