package com.vmware.vide.project.wbis.model.input;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * SDK samples
 * 
 * Reference SDK libs as project dependencies from root project.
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
 *         &lt;element name="includeLibraries" type="{http://www.w3.org/2001/XMLSchema}NCName"/>
 *         &lt;element ref="{}sdkSample"/>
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
	"includeLibraries",
	"sdkSample"
})
@XmlRootElement(name = "sdkSamples")
public class SdkSamples extends AbstractSdkObject {

	// The value is whitespace-collapsed when read, so " a  b" becomes "a b". propOrder writes it
	// before sdkSample.
	@XmlElement(required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "NCName")
	protected String includeLibraries;
	// This holds a single SdkSample, not a list. It stays null when the element is absent, because
	// required is not enforced on unmarshal, and a null value leaves the element out of the
	// output.
	@XmlElement(required = true)
	protected SdkSample sdkSample;

	/**
	 * Gets the value of the includeLibraries property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getIncludeLibraries() {
		return includeLibraries;
	}

	/**
	 * Sets the value of the includeLibraries property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setIncludeLibraries(String value) {
		this.includeLibraries = value;
	}

	/**
	 * Gets the value of the sdkSample property.
	 * 
	 * @return possible object is {@link SdkSample }
	 * 
	 */
	public SdkSample getSdkSample() {
		return sdkSample;
	}

	/**
	 * Sets the value of the sdkSample property.
	 * 
	 * @param value
	 *            allowed object is {@link SdkSample }
	 * 
	 */
	public void setSdkSample(SdkSample value) {
		this.sdkSample = value;
	}

}
