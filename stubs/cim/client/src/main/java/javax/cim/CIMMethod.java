/*
 * Stand-in for the JSR 48 WBEM client API (javax.cim), written for this project from its callers
 * and the DMTF CIM-XML representation (DSP0201); not the published client.
 */
package javax.cim;

public class CIMMethod extends CIMTypedElement {

	private final CIMParameter[] parameters;

	public CIMMethod(String name, CIMDataType returnType, CIMParameter[] parameters,
			boolean propagated, String originClass) {
		super(name, returnType, null, originClass, propagated);
		this.parameters = parameters != null ? parameters : new CIMParameter[0];
	}

	public CIMParameter[] getParameters() {
		return parameters;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(getDataType() + " " + getName() + "(");
		for (int i = 0; i < parameters.length; i++) {
			sb.append(i > 0 ? ", " : "").append(parameters[i]);
		}
		return sb.append(");").toString();
	}
}
