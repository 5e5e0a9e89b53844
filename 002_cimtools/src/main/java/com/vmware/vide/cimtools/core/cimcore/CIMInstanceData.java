/*
 * Tree node for one CIM instance. The constructor looks up the instance's class on the host, wraps
 * each valid property as a child of a properties group, then names the node from its class and key
 * values. Association instances show the properties group as their child, while other instances
 * show a reference group instead. The properties group is always kept in subtreeelements, which
 * serves view type 2.
 */
package com.vmware.vide.cimtools.core.cimcore;

import java.util.ArrayList;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class CIMInstanceData extends CIMTreeData {

	CIMTreeData cimparent;
	CIMClassData cimclass;
	CIMInstance ciminstance;
	String instancetype;
	ArrayList<CIMPropertyData> cimproperties;

	public CIMInstanceData(CIMTreeData parent, CIMInstance inst) {
		this(parent, parent, inst);
	}

	public CIMInstanceData(CIMTreeData parent, CIMTreeData cimparent,
			CIMInstance inst) {
		super(parent, inst != null ? inst.getClassName() : null);
		// A null instance leaves the node empty, and isValid then reports false.
		if (inst == null)
			return;
		this.ciminstance = inst;
		this.cimparent = cimparent;
		// The class must be in the host's loaded hierarchy, because addChildren and the image
		// choice below both use it.
		this.cimclass = getCIMHost().find(ciminstance.getClassName());
		// addChildren must run before getInstanceName, which reads cimproperties.
		addChildren();
		this.name = getInstanceName();
		this.image = getImage(cimclass.isAssociation() ? "assoc-instance.png"
				: "class-instance.png");
	}

	public boolean isValid() {
		return this.ciminstance != null;
	}

	public String getCIMClassName() {
		return this.ciminstance.getClassName();
	}

	public Object[] getChildren(String viewid, int viewtype) {
		if (viewtype == 2) {
			return this.subtreeelements.toArray();
		} else {
			return super.getChildren(viewid, viewtype);
		}
	}

	public CIMObjectPath getObjectPath() {
		return this.ciminstance.getObjectPath();
	}
	
	public String getCIMInfo() {
		return this.ciminstance.toString();
	}

	private String getInstanceName() {
		String classname = ciminstance.getClassName();
		StringBuffer name = new StringBuffer(classname);
		for (CIMPropertyData property : this.cimproperties) {
			// Only key properties with a non-empty value are added; for class CIM_Foo with keys A
			// and B the result is CIM_Foo, a colon, A's name-value text, a comma, then B's.
			if (property.cimproperty.isKey()
					&& !property.getValueString().isEmpty()) {
				// The first key follows the class name with ":", the rest are separated by ","
				name.append(name.length() == classname.length() ? ":" : ",");
				name.append(property.getNameValueString());
			}
		}
		return name.toString();
	}

	private void addChildren() {

		// Properties
		CIMTreeData propgroup = new CIMTreeData(this,
				getGroupTitle(3), getImage("property.png"));
		this.cimproperties = new ArrayList<CIMPropertyData>();
		for (CIMProperty property : this.ciminstance.getProperties()) {
			CIMPropertyData propdata = new CIMPropertyData(this, property);
			if (propdata.isValid()) {
				this.cimproperties.add(propdata);
				propgroup.children.add(propdata);
			}
		}
		this.subtreeelements.add(propgroup);
		if (cimclass.isAssociation()) {
			this.children.add(propgroup);
		} else {
			// Reference
			CIMReferenceGroup refgroup = new CIMReferenceGroup(this);
			if (refgroup.isValid()) {
				this.children.add(refgroup);
			}
		}
	}
}
