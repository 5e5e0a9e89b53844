/*
 * Stand-in for the JSR 48 WBEM client API (javax.cim), written for this project from its callers
 * and the DMTF CIM-XML representation (DSP0201); not the published client.
 */
package javax.cim;

public class CIMQualifier extends CIMTypedElement {

	public CIMQualifier(String name, CIMDataType type, Object value, boolean propagated) {
		super(name, type, value, null, propagated);
	}

	public String toString() {
		return "[" + getName() + (getValue() != null ? "(" + valueText(getValue()) + ")" : "") + "]";
	}
}
