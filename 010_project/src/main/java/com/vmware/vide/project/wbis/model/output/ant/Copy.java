package com.vmware.vide.project.wbis.model.output.ant;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}fileset"/>
 *       &lt;/sequence>
 *       &lt;attribute name="includeemptydirs" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="todir" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"fileset"
})
@XmlRootElement(name = "copy")
public class Copy {

	// This Ant-package Fileset is the only child element. A null value leaves the element out of
	// the output.
	@XmlElement(required = true)
	protected Fileset fileset;
	// Boxed so that unset can be told apart from false. A null value leaves the attribute out, and
	// unboxing a null from isIncludeemptydirs() throws NullPointerException.
	@XmlAttribute
	protected Boolean includeemptydirs;
	// The destination is kept verbatim with no whitespace collapsing, unlike the NCName-typed dir
	// attribute on Mkdir.
	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String todir;

	/**
	 * Gets the value of the fileset property.
	 * 
	 * @return possible object is {@link Fileset }
	 * 
	 */
	public Fileset getFileset() {
		return fileset;
	}

	/**
	 * Sets the value of the fileset property.
	 * 
	 * @param value
	 *            allowed object is {@link Fileset }
	 * 
	 */
	public void setFileset(Fileset value) {
		this.fileset = value;
	}

	/**
	 * Gets the value of the includeemptydirs property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isIncludeemptydirs() {
		return includeemptydirs;
	}

	/**
	 * Sets the value of the includeemptydirs property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setIncludeemptydirs(Boolean value) {
		this.includeemptydirs = value;
	}

	/**
	 * Gets the value of the todir property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTodir() {
		return todir;
	}

	/**
	 * Sets the value of the todir property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTodir(String value) {
		this.todir = value;
	}

}
