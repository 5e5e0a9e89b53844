package com.vmware.vide.project.wbis.model.output.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements are written in the order remote, sourcepath, file, binary, recursive, destpath.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "remote", "sourcepath", "file", "binary", "recursive", "destpath" })
@XmlRootElement(name = "templatefile")
public class Templatefile {

    // remote, binary and recursive are Boolean wrappers. null means the element was absent, and a
    // null field is not written. Unboxing isRemote(), isBinary() or isRecursive() in a condition
    // throws NullPointerException when the value is null.
    protected Boolean remote;
    // anyURI is only a schema type, and the value stays an unparsed String.
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String sourcepath;
    // file and destpath have no adapter, so leading, trailing and inner whitespace is kept exactly
    // as read.
    @XmlElement(required = true)
    protected String file;
    protected Boolean binary;
    protected Boolean recursive;
    @XmlElement(required = true)
    protected String destpath;

    /**
     * Gets the value of the remote property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isRemote() {
        // java.beans.Introspector does not treat an is-prefixed getter returning Boolean as a bean
        // property. The XML binding uses the field and is unaffected.
        return remote;
    }

    /**
     * Sets the value of the remote property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setRemote(Boolean value) {
        this.remote = value;
    }

    /**
     * Gets the value of the sourcepath property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSourcepath() {
        return sourcepath;
    }

    /**
     * Sets the value of the sourcepath property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSourcepath(String value) {
        this.sourcepath = value;
    }

    /**
     * Gets the value of the file property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFile() {
        return file;
    }

    /**
     * Sets the value of the file property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFile(String value) {
        this.file = value;
    }

    /**
     * Gets the value of the binary property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isBinary() {
        return binary;
    }

    /**
     * Sets the value of the binary property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setBinary(Boolean value) {
        this.binary = value;
    }

    /**
     * Gets the value of the recursive property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isRecursive() {
        return recursive;
    }

    /**
     * Sets the value of the recursive property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setRecursive(Boolean value) {
        this.recursive = value;
    }

    /**
     * Gets the value of the destpath property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDestpath() {
        return destpath;
    }

    /**
     * Sets the value of the destpath property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDestpath(String value) {
        this.destpath = value;
    }

}
