/*
 * Stand-in for the JSR 48 WBEM client API (javax.cim), written for this project from its callers
 * and the DMTF CIM-XML representation (DSP0201); not the published client.
 */
package javax.cim;

/**
 * An instance: its path (class name and keys) and its property values.
 */
public class CIMInstance {

	private final CIMObjectPath path;
	private final CIMProperty[] properties;

	public CIMInstance(CIMObjectPath path, CIMProperty[] properties) {
		this.path = path;
		this.properties = properties != null ? properties : new CIMProperty[0];
	}

	public String getClassName() {
		return path.getObjectName();
	}

	public CIMObjectPath getObjectPath() {
		return path;
	}

	public CIMProperty[] getProperties() {
		return properties;
	}

	/** The path, then the instance in MOF form. */
	public String toString() {
		StringBuilder sb = new StringBuilder("// ").append(path).append("\ninstance of ")
				.append(getClassName()).append(" {\n");
		for (CIMProperty property : properties) {
			sb.append("   ").append(property.getName()).append(" = ")
					.append(CIMTypedElement.valueText(property.getValue())).append(";\n");
		}
		return sb.append("};").toString();
	}
}
