/*
 * Stand-in for the JSR 48 WBEM client API (javax.cim), written for this project from its callers
 * and the DMTF CIM-XML representation (DSP0201); not the published client.
 */
package javax.cim;

/**
 * A property with its value. The value is a String, Boolean, Long, Double, BigInteger (uint64),
 * CIMObjectPath (reference) or an Object[] of those for arrays.
 */
public class CIMProperty extends CIMTypedElement {

	private final boolean key;

	public CIMProperty(String name, CIMDataType type, Object value, boolean key,
			boolean propagated, String originClass) {
		super(name, type, value, originClass, propagated);
		this.key = key;
	}

	public boolean isKey() {
		return key;
	}

	public String toString() {
		return (key ? "[Key] " : "") + super.toString();
	}
}
