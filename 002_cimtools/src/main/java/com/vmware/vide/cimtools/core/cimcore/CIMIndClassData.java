/*
 * Tree node for a CIM indication class, recognised when its root class is one of three indication
 * base classes, and shown with its own icon.
 */
package com.vmware.vide.cimtools.core.cimcore;

import javax.cim.CIMClass;

public class CIMIndClassData extends CIMClassData {

	public static final String[] INDICATION_CLASSES = { "CIM_Indication",
			"CIM_ProcessIndication", "CIM_AlertIndication" };

	public CIMIndClassData(CIMTreeData parent, CIMClass cls) {
		super(parent, cls);
		this.image = getImage("indication.png");
	}

	public static boolean isIndicationClass(CIMTreeData parent, CIMClass cimclass){
		// Uses the parent's root class name when the parent is a class node, otherwise the class's
		// own name; with no class parent, CIM_AlertIndication matches but a subclass of it does
		// not.
		String rootclassname = parent instanceof CIMClassData ? ((CIMClassData)parent)
				.getRootCIMClass().getClassName() : cimclass.getName();
		for (String name : INDICATION_CLASSES) {
			if (rootclassname.equals(name)) {
				return true;
			}
		}
		return false;
	}

}
