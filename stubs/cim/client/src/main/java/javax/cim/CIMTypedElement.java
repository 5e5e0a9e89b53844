/*
 * Stand-in for the JSR 48 WBEM client API (javax.cim), written for this project from its callers
 * and the DMTF CIM-XML representation (DSP0201); not the published client.
 */
package javax.cim;

/**
 * A named element of a class or instance with a data type and, for properties and qualifiers, a
 * value. The class origin and propagated flag are kept for class elements only.
 */
public abstract class CIMTypedElement {

	private final String name;
	private final CIMDataType dataType;
	private final Object value;
	private final String originClass;
	private final boolean propagated;

	protected CIMTypedElement(String name, CIMDataType dataType, Object value,
			String originClass, boolean propagated) {
		this.name = name;
		this.dataType = dataType;
		this.value = value;
		this.originClass = originClass;
		this.propagated = propagated;
	}

	public String getName() {
		return name;
	}

	public CIMDataType getDataType() {
		return dataType;
	}

	public Object getValue() {
		return value;
	}

	/** The class that first defined this element, or null when unknown. */
	public String getOriginClass() {
		return originClass;
	}

	public boolean isPropagated() {
		return propagated;
	}

	/** The value in MOF form: strings quoted, arrays in braces. */
	protected static String valueText(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Object[]) {
			StringBuilder sb = new StringBuilder("{");
			for (Object item : (Object[]) value) {
				sb.append(sb.length() > 1 ? ", " : "").append(valueText(item));
			}
			return sb.append("}").toString();
		}
		if (value instanceof String || value instanceof CIMObjectPath) {
			return "\"" + value + "\"";
		}
		return value.toString();
	}

	public String toString() {
		return dataType + " " + name + (value != null ? " = " + valueText(value) : "") + ";";
	}
}
