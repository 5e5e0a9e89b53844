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
 *         &lt;element ref="{}src"/>
 *         &lt;element ref="{}classpath"/>
 *       &lt;/sequence>
 *       &lt;attribute name="debug" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="debuglevel" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="destdir" use="required" type="{http://www.w3.org/2001/XMLSchema}NCName" />
 *       &lt;attribute name="includeantruntime" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="source" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="target" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"src",
	"classpath"
})
@XmlRootElement(name = "javac")
public class Javac {

	// src is written first and classpath second, as propOrder fixes. A null value leaves that
	// element out.
	@XmlElement(required = true)
	protected Src src;
	@XmlElement(required = true)
	protected Classpath classpath;
	// As a primitive boolean, this reads as false when the attribute is absent and is always
	// written on output. A false value therefore can never be left out.
	@XmlAttribute(required = true)
	protected boolean debug;
	// The value is stored verbatim because no adapter applies.
	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String debuglevel;
	// The value is whitespace-collapsed when read. NCName is the schema type only: the setter
	// accepts any string and marshalling writes it unchanged.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "NCName")
	protected String destdir;
	// Like debug, this defaults to false when absent and is always written.
	@XmlAttribute(required = true)
	protected boolean includeantruntime;
	// source and target are plain strings kept verbatim with no whitespace collapsing. A null
	// value leaves the attribute out of the output.
	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String source;
	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String target;

	/**
	 * Gets the value of the src property.
	 * 
	 * @return possible object is {@link Src }
	 * 
	 */
	public Src getSrc() {
		return src;
	}

	/**
	 * Sets the value of the src property.
	 * 
	 * @param value
	 *            allowed object is {@link Src }
	 * 
	 */
	public void setSrc(Src value) {
		this.src = value;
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
	 * Gets the value of the debug property.
	 * 
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * Sets the value of the debug property.
	 * 
	 */
	public void setDebug(boolean value) {
		this.debug = value;
	}

	/**
	 * Gets the value of the debuglevel property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDebuglevel() {
		return debuglevel;
	}

	/**
	 * Sets the value of the debuglevel property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDebuglevel(String value) {
		this.debuglevel = value;
	}

	/**
	 * Gets the value of the destdir property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDestdir() {
		return destdir;
	}

	/**
	 * Sets the value of the destdir property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDestdir(String value) {
		this.destdir = value;
	}

	/**
	 * Gets the value of the includeantruntime property.
	 * 
	 */
	public boolean isIncludeantruntime() {
		return includeantruntime;
	}

	/**
	 * Sets the value of the includeantruntime property.
	 * 
	 */
	public void setIncludeantruntime(boolean value) {
		this.includeantruntime = value;
	}

	/**
	 * Gets the value of the source property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Sets the value of the source property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSource(String value) {
		this.source = value;
	}

	/**
	 * Gets the value of the target property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * Sets the value of the target property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTarget(String value) {
		this.target = value;
	}

}
