/*
 * Tree leaf for one parameter of a CIM method, showing its name and data type as table columns.
 */
package com.vmware.vide.cimtools.core.cimcore;

import javax.cim.CIMParameter;

public class CIMParameterData extends CIMTreeData {

	CIMParameter cimparameter;

	public CIMParameterData(CIMMethodData parent, CIMParameter param) {
		super(parent, param != null ? param.getName() : null);
		if (param != null) {
			this.cimparameter = param;
			this.image = getImage("parameter.png");
		}
	}

	public boolean isValid() {
		return this.cimparameter != null;
	}

	/**
	 * Column 0 gives the name, column 1 the data type text, and others an empty string; this fails
	 * on a node built from a null parameter.
	 */
	public String getColumnText(int colindex) {
		if (colindex == 0) {
			return this.cimparameter.getName();
		} else if (colindex == 1) {
			return this.cimparameter.getDataType().toString();
		} else {
			return "";
		}
	}

	public String getCIMInfo() {
		return this.cimparameter.toString();
	}

}
