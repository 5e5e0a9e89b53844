package com.vmware.vide.project.wbis.model.input;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.vmware.vide.project.wbis.model.input
 * package.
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

	private final static QName _GroupId_QNAME = new QName("", "groupId");
	private final static QName _File_QNAME = new QName("", "file");
	private final static QName _ArtifactId_QNAME = new QName("", "artifactId");
	private final static QName _Version_QNAME = new QName("", "version");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.vmware.vide.project.wbis.model.input
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link MavenDependency }
	 * 
	 */
	public MavenDependency createMavenDependency() {
		// This only calls the constructor. Listing the method in this @XmlRegistry class is what
		// lets a JAXBContext created for this package find MavenDependency.
		return new MavenDependency();
	}

	/**
	 * Create an instance of {@link DependencySet }
	 * 
	 */
	public DependencySet createDependencySet() {
		return new DependencySet();
	}

	/**
	 * Create an instance of {@link SdkLibraries }
	 * 
	 */
	public SdkLibraries createSdkLibraries() {
		return new SdkLibraries();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "groupId")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public JAXBElement<String> createGroupId(String value) {
		// A null scope marks a global element declaration. A null value gives a JAXBElement whose
		// isNil() returns true.
		return new JAXBElement<String>(_GroupId_QNAME, String.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "file")
	public JAXBElement<String> createFile(String value) {
		// The file element gets no whitespace adapter, unlike groupId and artifactId.
		return new JAXBElement<String>(_File_QNAME, String.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "artifactId")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	public JAXBElement<String> createArtifactId(String value) {
		return new JAXBElement<String>(_ArtifactId_QNAME, String.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "version")
	public JAXBElement<String> createVersion(String value) {
		return new JAXBElement<String>(_Version_QNAME, String.class,
				null, value);
	}

}
