package com.vmware.vide.project.wbis.model.output.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Fields, not the accessors, are bound to XML, so getters and setters can change without altering
 * the mapping. propOrder fixes the element order as name, property_variable, value, and it must
 * list every bound field by its Java name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "name", "propertyVariable", "value" })
@XmlRootElement(name = "option")
public class Option {

    // Without @XmlElement this element is optional and takes the field's name.
    protected String name;
    // The XML name is property_variable, but propOrder uses the field name, so renaming the field
    // means updating propOrder too. Whitespace is collapsed on unmarshal, for example "\n  x  \n"
    // becomes "x".
    @XmlElement(name = "property_variable")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String propertyVariable;
    @XmlElement(required = true)
    protected String value;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the propertyVariable property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPropertyVariable() {
        return propertyVariable;
    }

    /**
     * Sets the value of the propertyVariable property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPropertyVariable(String value) {
        this.propertyVariable = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setValue(String value) {
        this.value = value;
    }

}
