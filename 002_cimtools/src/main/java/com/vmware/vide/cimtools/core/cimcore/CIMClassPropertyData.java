/*
 * Wraps one CIM class property as a tree node. It supplies table column text and an icon, and
 * resolves reference-typed properties to the class node they point to on the owning host.
 */
package com.vmware.vide.cimtools.core.cimcore;

import com.vmware.vide.cimtools.CIMToolsPlugin;

import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;

import org.eclipse.swt.graphics.Image;

/**
 * A CIM class property
 */
public class CIMClassPropertyData extends CIMTreeData {
   CIMClassProperty cimproperty;

   public CIMClassPropertyData(CIMClassData parent,
                               CIMClassProperty cimproperty) {

      // A null property gives a node with a null name, which isValid then reports as invalid.
      super(parent, (cimproperty != null ? cimproperty.getName() : null));
      this.cimproperty = cimproperty;
   }
   public boolean isValid() {
      if(cimproperty != null) {
         return true;
      }
      return false;
   }
   public String getColumnText(int columnindex) {
      // Column 0 shows the name, column 1 the data type's text, and any other column an empty
      // string.
      if(columnindex == 0) {
         return cimproperty.getName();
      }
      else if(columnindex == 1) {
         return cimproperty.getDataType().toString();
      }

      return "";
   }
   public Image getColumnImage(int columnindex) {
      if(columnindex == 0) {
         return CIMToolsPlugin.getDefault().getImage("property.png");
      }

      return null;
   }
   public CIMClassData getAssociatedCIMClass() {
      CIMDataType datatype = cimproperty.getDataType();
      // Only the reference data type is resolved. For it, the referenced class name is looked up among
      // the host's classes.
      if(datatype.getType() == CIMDataType.REFERENCE) {
         String refclassname = datatype.getRefClassName();
         if(refclassname != null) {
            CIMClassData cimclass = getCIMHost().find(refclassname);
            if(cimclass != null) {
               if(cimclass.isValid()) {
                  return cimclass;
               }
            }
         }
      }
      // Non-reference types, a missing reference class name, and a class that is not found or not
      // valid on the host all yield null.
      return null;
   }
   public String getCIMInfo() {
      return cimproperty.toString();
   }
}
