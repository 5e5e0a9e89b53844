package com.vmware.vide.project.wbis.model.output.ant;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Maps the path element. Fields are bound directly, so JAXB never calls these getters or setters
 * while reading or writing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "pathelement"
})
@XmlRootElement(name = "path")
public class Path {

    // Stays null until the first getPathelement call, or until parsing finds a pathelement child.
    @XmlElement(required = true)
    protected List<Pathelement> pathelement;
    // The adapter trims and collapses whitespace only when reading. An id set in code is written
    // exactly as given.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String id;

    /**
     * Gets the value of the pathelement property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pathelement property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPathelement().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Pathelement }
     * 
     * 
     */
    public List<Pathelement> getPathelement() {
        // Creating the list on first access means callers never get null. An empty list writes no
        // pathelement children.
        if (pathelement == null) {
            pathelement = new ArrayList<Pathelement>();
        }
        return this.pathelement;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

}
