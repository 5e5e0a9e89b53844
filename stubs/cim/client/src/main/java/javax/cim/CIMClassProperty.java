/*
 * Stand-in for the JSR 48 WBEM client API (javax.cim), written for this project from its callers
 * and the DMTF CIM-XML representation (DSP0201); not the published client.
 */
package javax.cim;

/**
 * A property as declared in a class; its value is the default value.
 */
public class CIMClassProperty extends CIMProperty {

	public CIMClassProperty(String name, CIMDataType type, Object value, boolean key,
			boolean propagated, String originClass) {
		super(name, type, value, key, propagated, originClass);
	}
}
