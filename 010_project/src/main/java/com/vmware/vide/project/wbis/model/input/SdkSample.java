/*
 * JAXB binding for an sdkSample element: required name and source, optional version and
 * description, and a repeated projectDependency string list, read and written in propOrder order.
 * Fields are bound directly, so the setters play no part when JAXB reads XML.
 */
package com.vmware.vide.project.wbis.model.input;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One SDK sample: its name, version, description, the dependency sets it uses and its sources.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "name", "version", "description", "projectDependency", "source" })
@XmlRootElement(name = "sdkSample")
public class SdkSample {
	@XmlElement(required = true)
	protected String name;
	protected String version;
	protected String description;
	// Null until first asked for; there is no setter, so JAXB and callers fill it through the list
	// the getter returns.
	protected List<String> projectDependency;
	@XmlElement(required = true)
	protected Source source;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * The live list of dependency set ids.
	 */
	public List<String> getProjectDependency() {
		// Creates the list on first use so callers can add to it; changes go straight into this
		// sample.
		if (projectDependency == null) {
			projectDependency = new ArrayList<String>();
		}
		return this.projectDependency;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source value) {
		this.source = value;
	}
}
