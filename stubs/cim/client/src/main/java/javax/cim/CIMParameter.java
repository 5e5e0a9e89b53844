/*
 * Stand-in for the JSR 48 WBEM client API (javax.cim), written for this project from its callers
 * and the DMTF CIM-XML representation (DSP0201); not the published client.
 */
package javax.cim;

public class CIMParameter extends CIMTypedElement {

	public CIMParameter(String name, CIMDataType type) {
		super(name, type, null, null, false);
	}

	public String toString() {
		return getDataType() + " " + getName();
	}
}
