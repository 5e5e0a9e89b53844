package com.vmware.vide.project.wbis.model.output.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Children are written in the order create_vibxml, builders, then each templatefile entry.
 * propOrder names the Java fields, not the XML names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "createVibxml", "builders", "templatefile" })
@XmlRootElement(name = "projectinfo")
public class Projectinfo {

    // The XML name create_vibxml differs from the field name, so both must be kept in step on a
    // rename.
    @XmlElement(name = "create_vibxml", required = true)
    protected CreateVibxml createVibxml;
    @XmlElement(required = true)
    protected Builders builders;
    // Each list item becomes its own templatefile element, with no wrapping element around them.
    @XmlElement(required = true)
    protected List<Templatefile> templatefile;

    /**
     * Gets the value of the createVibxml property.
     * 
     * @return possible object is {@link CreateVibxml }
     * 
     */
    public CreateVibxml getCreateVibxml() {
        return createVibxml;
    }

    /**
     * Sets the value of the createVibxml property.
     * 
     * @param value
     *            allowed object is {@link CreateVibxml }
     * 
     */
    public void setCreateVibxml(CreateVibxml value) {
        this.createVibxml = value;
    }

    /**
     * Gets the value of the builders property.
     * 
     * @return possible object is {@link Builders }
     * 
     */
    public Builders getBuilders() {
        return builders;
    }

    /**
     * Sets the value of the builders property.
     * 
     * @param value
     *            allowed object is {@link Builders }
     * 
     */
    public void setBuilders(Builders value) {
        this.builders = value;
    }

    /**
     * Gets the value of the templatefile property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the templatefile property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getTemplatefile().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Templatefile }
     * 
     * 
     */
    public List<Templatefile> getTemplatefile() {
        // The list is created on first access, so this getter never returns null. An empty list
        // writes no templatefile elements. With no setter, callers change the returned list in
        // place.
        if (templatefile == null) {
            templatefile = new ArrayList<Templatefile>();
        }
        return this.templatefile;
    }

}
