/*
 * Wraps one CIM property as a browser tree node with a key or plain property icon, and holds its
 * value in an inner value node. Object-path values become CIMObjectPathValue nodes. When the
 * property's declared type is a reference, the constructor asks the browser engine to look up the
 * target class, and appendReference can attach such a class as a child. The static factory builds
 * one node per property and keeps only valid ones.
 */
package com.vmware.vide.cimtools.core.cimcore;

import com.vmware.vide.cimtools.core.cimbrowser.CIMBrowserEngine;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class CIMPropertyData extends CIMTreeData {
   
   /**
    * Null when built from a null property; isValid then reports false and the factory drops the
    * node.
    */
   CIMProperty cimproperty;
   CIMValue cimvalue;
   CIMClassData refclass;
   
   public CIMPropertyData(CIMTreeData parent, CIMProperty prop) {
      super(parent, (prop != null)?prop.getName():null);
      if (prop != null) {
         cimproperty = prop;
         image = getImage(cimproperty.isKey()?"keyproperty.png":"property.png");
         Object value = cimproperty.getValue();
         // Object paths get the subclass so the target's namespace and class name can be read
         // back; any other value, null included, takes the plain CIMValue branch.
         if ( value != null && value instanceof CIMObjectPath) {
            cimvalue = new CIMObjectPathValue(this, (CIMObjectPath)value);
            // now find out the reference classdata
            if (isReferencedClass()) {
               // The lookup gets this node, the host found by walking up the parents, and the
               // namespace and class name taken from the object path.
               CIMBrowserEngine.getDefault().findClassForReferenceProperty(this, getCIMHost(), cimvalue.getObjectPath().getNamespace(), cimvalue.getCIMClassName());
            }
         } else {
            cimvalue = new CIMValue(this, value);
         }
      }
   }
   
   public boolean isValid() {
      if (cimproperty != null && cimproperty.getName() != null) {
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * Index 0 gives the name, 1 the data type and 2 the rendered value; any other index gives an
    * empty string.
    */
   public String getColumnText(int colindex) {
      if (colindex == COL_NAME) {
         return cimproperty.getName();
      } else if (colindex == COL_TYPE) {
         return getDataType();
      } else if (colindex == COL_VALUE) {
         return getValueString();
      } else {
         return "";
      }
   }

   public CIMObjectPath getObjectPath() {
      return cimvalue.getObjectPath();
   }
   
   /**
    * Reports the class of the nearest enclosing instance node; with no instance above, it falls
    * back to the base empty string.
    */
   public String getCIMClassName() {
      CIMInstanceData inst = getCIMInstance();
      if (inst != null) {
         return inst.getCIMClassName();
      } else {
         return super.getCIMClassName();
      }
   }
   
   public String getCIMInfo() {
      return cimproperty.toString();
   }
   
   public String getDataType() {
      return (cimproperty.getDataType() != null)?cimproperty.getDataType().toString():"";
   }
   
   public String getValueString() {
      return cimvalue.toString();
   }
   
   public String getNameValueString() {
	   // if no value, skip
	   String valuestring = getValueString(); 
	   // Gives for example "Caption=disk0", or an empty string when the value renders empty, so
	   // unset properties drop out of joined lists.
	   return (valuestring.isEmpty())?"":(cimproperty.getName() + "=" + valuestring);
   }
   
   public boolean isReferencedClass() {
      // Decided by the declared data type alone, not by whether the value actually is an object
      // path.
      if (cimproperty.getDataType().getType() == CIMDataType.REFERENCE) {
         return true;
      } else {
         return false;
      }
   }
   
   public void appendReference(CIMClassData refclass) {
      // Null or invalid classes are ignored, so a failed lookup leaves children unchanged.
      if (refclass != null && refclass.isValid()) {
         children.add(refclass);
      }
   }
   
   /**
    * Starts at the parent rather than this node and returns the first CIMInstanceData met, or null
    * past the root.
    */
   private CIMInstanceData getCIMInstance() {
      CIMTreeData rootdata = this.parent;
      while (rootdata != null) {
         if (rootdata instanceof CIMInstanceData) {
            return (CIMInstanceData)rootdata;
         } else {
            rootdata = rootdata.getParent();
         }
      }
      return null;
   }
   
   public class CIMValue extends CIMTreeData {
      Object value;
      public CIMValue(CIMTreeData parent, Object value) {
         super(parent, (value!=null)?value.toString():"");
         this.value = value;
      }
      
      public boolean hasValue() {
         if (value != null) {
            return true;
         } else {
            return false;
         }
      }

      public String toString() {
         if (hasValue() == false) {
            return "";
         }
         // Elements are joined with ", " and bracketed, so {1, 2} renders as "[ 1, 2 ]" and an
         // empty array as "[  ]".
         if (value.getClass().isArray()) {
            Object[] valuearray = (Object[])value;
            String valuestr = "";
            for (int i = 0; i < valuearray.length; i++) {
               valuestr += ((valuestr.isEmpty())?"":", ") + String.valueOf(valuearray[i]);
            }
            return "[ " + valuestr.toString() + " ]";
         } else {
            return value.toString();
         }
      }
   }
   
   public class CIMObjectPathValue extends CIMValue {
      CIMObjectPath objpath;
      public CIMObjectPathValue(CIMTreeData parent, CIMObjectPath value) {
         super(parent, value);
         objpath = value;
      }
      
      /**
       * Names the class the path points to, not the enclosing instance's class; a null path falls
       * back to an empty string.
       */
      public String getCIMClassName() {
         if (objpath != null) {
            return objpath.getObjectName().toString();
         } else {
            return super.getCIMClassName();
         }
      }
      
      public CIMObjectPath getObjectPath() {
         return objpath;
      }
   }
   
   public static ArrayList<CIMPropertyData> getCIMPropertyData(CIMTreeData parent, CIMProperty[] properties) {
      ArrayList<CIMPropertyData> cimproperties = new ArrayList<CIMPropertyData>();
      // The array itself must not be null; null entries yield invalid nodes and are skipped.
      for (CIMProperty property : properties) {
         CIMPropertyData propdata = new CIMPropertyData(parent, property);
         if (propdata.isValid()) {
            cimproperties.add(propdata);
         }
      }
      return cimproperties;
   }
}
