package com.vmware.vide.project.wbis.model.input;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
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
@XmlRootElement(name = "source")
public class Source {

	// This holds the input-package Fileset, not the Ant one that shares the element name. It is
	// null when no fileset child was read, so check it before use.
	@XmlElement(required = true)
	protected Fileset fileset;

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

}
