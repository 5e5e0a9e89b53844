package com.vmware.vide.project.wbis.model.output.ant;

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
 *         &lt;element ref="{}arg"/>
 *         &lt;element ref="{}classpath"/>
 *       &lt;/sequence>
 *       &lt;attribute name="classname" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="failonerror" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="fork" use="required" type="{http://www.w3.org/2001/XMLSchema}NCName" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"arg",
	"classpath"
})
@XmlRootElement(name = "java")
public class Java {

	// There is exactly one arg and then one classpath, in that order per propOrder. A null value
	// leaves the element out.
	@XmlElement(required = true)
	protected Arg arg;
	@XmlElement(required = true)
	protected Classpath classpath;
	// The class name is kept verbatim with no whitespace adapter.
	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String classname;
	// As a primitive, this defaults to false when the attribute is absent and is always written on
	// output. An absent attribute therefore cannot be told apart from false.
	@XmlAttribute(required = true)
	protected boolean failonerror;
	// This is a String, not a boolean. It is whitespace-collapsed when read, so " true " becomes
	// "true", and written back unchanged.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "NCName")
	protected String fork;

	/**
	 * Gets the value of the arg property.
	 * 
	 * @return possible object is {@link Arg }
	 * 
	 */
	public Arg getArg() {
		return arg;
	}

	/**
	 * Sets the value of the arg property.
	 * 
	 * @param value
	 *            allowed object is {@link Arg }
	 * 
	 */
	public void setArg(Arg value) {
		this.arg = value;
	}

	/**
	 * Gets the value of the classpath property.
	 * 
	 * @return possible object is {@link Classpath }
	 * 
	 */
	public Classpath getClasspath() {
		return classpath;
	}

	/**
	 * Sets the value of the classpath property.
	 * 
	 * @param value
	 *            allowed object is {@link Classpath }
	 * 
	 */
	public void setClasspath(Classpath value) {
		this.classpath = value;
	}

	/**
	 * Gets the value of the classname property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getClassname() {
		return classname;
	}

	/**
	 * Sets the value of the classname property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setClassname(String value) {
		this.classname = value;
	}

	/**
	 * Gets the value of the failonerror property.
	 * 
	 */
	public boolean isFailonerror() {
		return failonerror;
	}

	/**
	 * Sets the value of the failonerror property.
	 * 
	 */
	public void setFailonerror(boolean value) {
		this.failonerror = value;
	}

	/**
	 * Gets the value of the fork property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getFork() {
		return fork;
	}

	/**
	 * Sets the value of the fork property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setFork(String value) {
		this.fork = value;
	}

}
