package com.vmware.vide.project.wbis.model.input;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SDK libraries intented to be part of rootProject.
 * 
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
 *     &lt;extension base="{}abstractSdkObject">
 *       &lt;sequence>
 *         &lt;element ref="{}dependencySet" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"dependencySet"
})
@XmlRootElement(name = "sdkLibraries")
public class SdkLibraries extends AbstractSdkObject {

	// JAXB fills this through the field. Here required only affects the schema, so a document with
	// no dependencySet still unmarshals and leaves this null.
	@XmlElement(required = true)
	protected List<DependencySet> dependencySet;

	/**
	 * Gets the value of the dependencySet property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the dependencySet property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getDependencySet().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link DependencySet }
	 * 
	 * 
	 */
	public List<DependencySet> getDependencySet() {
		// The lazy list means this never returns null. Whatever the returned list holds is what
		// gets marshalled.
		if (dependencySet == null) {
			dependencySet = new ArrayList<DependencySet>();
		}
		return this.dependencySet;
	}

}
