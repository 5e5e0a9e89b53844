/*
 * Stand-in for the JSR 48 WBEM client API (javax.cim), written for this project from its callers
 * and the DMTF CIM-XML representation (DSP0201); not the published client.
 */
package javax.cim;

/**
 * A class declaration: name (from its path), superclass, qualifiers, properties and methods.
 */
public class CIMClass {

	private final CIMObjectPath path;
	private final String superClass;
	private final CIMQualifier[] qualifiers;
	private final CIMClassProperty[] properties;
	private final CIMMethod[] methods;
	private final boolean association;
	private final boolean keyed;

	public CIMClass(CIMObjectPath path, String superClass, CIMQualifier[] qualifiers,
			CIMClassProperty[] properties, CIMMethod[] methods, boolean isAssociation,
			boolean isKeyed) {
		this.path = path;
		this.superClass = superClass;
		this.qualifiers = qualifiers != null ? qualifiers : new CIMQualifier[0];
		this.properties = properties != null ? properties : new CIMClassProperty[0];
		this.methods = methods != null ? methods : new CIMMethod[0];
		this.association = isAssociation;
		this.keyed = isKeyed;
	}

	public String getName() {
		return path.getObjectName();
	}

	public String getSuperClassName() {
		return superClass;
	}

	public CIMObjectPath getObjectPath() {
		return path;
	}

	public boolean isAssociation() {
		return association;
	}

	public boolean isKeyed() {
		return keyed;
	}

	public int getQualifierCount() {
		return qualifiers.length;
	}

	public CIMQualifier getQualifier(int index) {
		return qualifiers[index];
	}

	public int getPropertyCount() {
		return properties.length;
	}

	public CIMClassProperty getProperty(int index) {
		return properties[index];
	}

	public int getMethodCount() {
		return methods.length;
	}

	public CIMMethod getMethod(int index) {
		return methods[index];
	}

	/** The declaration in MOF form. */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (CIMQualifier qualifier : qualifiers) {
			sb.append(qualifier).append("\n");
		}
		sb.append("class ").append(getName());
		sb.append(superClass != null ? " : " + superClass : "").append(" {\n");
		for (CIMClassProperty property : properties) {
			sb.append("   ").append(property).append("\n");
		}
		for (CIMMethod method : methods) {
			sb.append("   ").append(method).append("\n");
		}
		return sb.append("};").toString();
	}
}
