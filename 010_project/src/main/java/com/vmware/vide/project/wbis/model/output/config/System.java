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
 * Inside this package the simple name System means this class, not java.lang.System. Code here
 * must write java.lang.System in full to reach the standard one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "rootinstallpath", "version", "installversion" })
@XmlRootElement(name = "system")
public class System {

    // The path is held as plain text. Collapsing whitespace on unmarshal also folds runs of spaces
    // inside it, so "/opt/my  dir " becomes "/opt/my dir".
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String rootinstallpath;
    // version and installversion are kept as text and never parsed as numbers. The same whitespace
    // collapsing applies to both.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String version;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String installversion;

    /**
     * Gets the value of the rootinstallpath property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getRootinstallpath() {
        return rootinstallpath;
    }

    /**
     * Sets the value of the rootinstallpath property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setRootinstallpath(String value) {
        this.rootinstallpath = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the installversion property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getInstallversion() {
        return installversion;
    }

    /**
     * Sets the value of the installversion property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setInstallversion(String value) {
        this.installversion = value;
    }

}
