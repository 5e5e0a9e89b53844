/*
 * Tree node for a CIM method, with a child for each valid parameter and table columns for name and
 * data type.
 */
package com.vmware.vide.cimtools.core.cimcore;

import javax.cim.CIMMethod;
import javax.cim.CIMParameter;

public class CIMMethodData extends CIMTreeData {

	CIMMethod cimmethod;

	public CIMMethodData(CIMClassData parent, CIMMethod method) {
		super(parent, method != null ? method.getName() : null);
		// A null method gives a node with no children or image, which isValid reports as invalid.
		if (method != null) {
			this.cimmethod = method;

			for (CIMParameter param : cimmethod.getParameters()) {
				CIMParameterData cimparam = new CIMParameterData(this, param);
				if (cimparam.isValid()) {
					this.children.add(cimparam);
				}
			}
			this.image = getImage("method.png");
		}
	}

	public boolean isValid() {
		return this.cimmethod != null;
	}

	/**
	 * Column 0 is the method name, column 1 its data type, and any other column is empty.
	 */
	public String getColumnText(int colindex) {
		if (colindex == 0) {
			return this.cimmethod.getName();
		} else if (colindex == 1) {
			return this.cimmethod.getDataType().toString();
		} else {
			return "";
		}
	}

	public String getCIMInfo() {
		return this.cimmethod.toString();
	}
}
