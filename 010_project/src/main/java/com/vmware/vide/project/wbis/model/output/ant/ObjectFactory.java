package com.vmware.vide.project.wbis.model.output.ant;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.vmware.vide.project.wbis.model.output.ant package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.
 * Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.vmware.vide.project.wbis.model.output.ant
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Target }
	 * 
	 */
	public Target createTarget() {
		// Each create method only calls the no-argument constructor. Their presence in this
		// @XmlRegistry class lets a JAXBContext created for this package discover each listed
		// class, so a new element class needs a matching method here.
		return new Target();
	}

	/**
	 * Create an instance of {@link Exclude }
	 * 
	 */
	public Exclude createExclude() {
		return new Exclude();
	}

	/**
	 * Create an instance of {@link Fileset }
	 * 
	 */
	public Fileset createFileset() {
		// This returns the Ant-package Fileset. The input package binds its own Fileset to the
		// same "fileset" root element name, so imports must pick the intended class.
		return new Fileset();
	}

	/**
	 * Create an instance of {@link Mkdir }
	 * 
	 */
	public Mkdir createMkdir() {
		return new Mkdir();
	}

	/**
	 * Create an instance of {@link Property }
	 * 
	 */
	public Property createProperty() {
		return new Property();
	}

	/**
	 * Create an instance of {@link Classpath }
	 * 
	 */
	public Classpath createClasspath() {
		return new Classpath();
	}

	/**
	 * Create an instance of {@link Java }
	 * 
	 */
	public Java createJava() {
		return new Java();
	}

	/**
	 * Create an instance of {@link Echo }
	 * 
	 */
	public Echo createEcho() {
		return new Echo();
	}

	/**
	 * Create an instance of {@link Project }
	 * 
	 */
	public Project createProject() {
		return new Project();
	}

	/**
	 * Create an instance of {@link Javac }
	 * 
	 */
	public Javac createJavac() {
		return new Javac();
	}

	/**
	 * Create an instance of {@link Src }
	 * 
	 */
	public Src createSrc() {
		return new Src();
	}

	/**
	 * Create an instance of {@link Path }
	 * 
	 */
	public Path createPath() {
		return new Path();
	}

	/**
	 * Create an instance of {@link Patternset }
	 * 
	 */
	public Patternset createPatternset() {
		return new Patternset();
	}

	/**
	 * Create an instance of {@link Copy }
	 * 
	 */
	public Copy createCopy() {
		return new Copy();
	}

	/**
	 * Create an instance of {@link Arg }
	 * 
	 */
	public Arg createArg() {
		return new Arg();
	}

	/**
	 * Create an instance of {@link Delete }
	 * 
	 */
	public Delete createDelete() {
		return new Delete();
	}

	/**
	 * Create an instance of {@link Antcall }
	 * 
	 */
	public Antcall createAntcall() {
		return new Antcall();
	}

	/**
	 * Create an instance of {@link Unzip }
	 * 
	 */
	public Unzip createUnzip() {
		return new Unzip();
	}

	/**
	 * Create an instance of {@link Pathelement }
	 * 
	 */
	public Pathelement createPathelement() {
		return new Pathelement();
	}

}
