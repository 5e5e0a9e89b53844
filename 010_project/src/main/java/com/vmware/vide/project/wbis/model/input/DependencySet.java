package com.vmware.vide.project.wbis.model.input;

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
 *         &lt;element ref="{}mavenDependency" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}NCName" />
 *       &lt;attribute name="install" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"mavenDependency"
})
@XmlRootElement(name = "dependencySet")
public class DependencySet {

	// JAXB fills this field directly because access is FIELD, so the getter is not called during
	// unmarshalling. The field stays null until JAXB fills it or getMavenDependency() first runs.
	// Elements are written as mavenDependency children in list order.
	@XmlElement(required = true)
	protected List<MavenDependency> mavenDependency;
	// When read, leading and trailing whitespace is dropped and inner runs become one space, so "
	// core  libs " becomes "core libs". Marshalling writes the value unchanged.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "NCName")
	protected String id;
	// Boxed so that an absent attribute can be told apart from false. A null value leaves the
	// attribute out of the output, and unboxing a null from isInstall() throws
	// NullPointerException.
	@XmlAttribute
	protected Boolean install;

	/**
	 * Gets the value of the mavenDependency property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the mavenDependency property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getMavenDependency().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link MavenDependency }
	 * 
	 * 
	 */
	public List<MavenDependency> getMavenDependency() {
		// Creating the list lazily means callers never get null and can add to it directly. An
		// absent element yields an empty list.
		if (mavenDependency == null) {
			mavenDependency = new ArrayList<MavenDependency>();
		}
		return this.mavenDependency;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the install property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isInstall() {
		return install;
	}

	/**
	 * Sets the value of the install property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setInstall(Boolean value) {
		this.install = value;
	}

}
