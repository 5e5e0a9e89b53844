/*
 * Wraps one CIM qualifier as a tree node with a qualifier icon, showing its name and data type in
 * the first two columns and its full text as the info string; a null qualifier leaves the node
 * invalid.
 */
package com.vmware.vide.cimtools.core.cimcore;

import javax.cim.CIMQualifier;

public class CIMQualifierData extends CIMTreeData {
   CIMQualifier cimqualifier;

   public CIMQualifierData(CIMClassData parent, CIMQualifier qual) {
      super(parent, (qual != null)?qual.getName():null);
      if (qual != null) {
         cimqualifier = qual;
         image = getImage("qualifier.png");
      }
   }

   public boolean isValid() {
      if (cimqualifier != null) {
         return true;
      } else {
         return false;
      }
   }

   public String getColumnText(int colindex) {
      if (colindex == COL_NAME) {
         return cimqualifier.getName();
      } else if (colindex == COL_TYPE) {
         return cimqualifier.getDataType().toString();
      } else {
         return "";
      }
   }

   public String getCIMInfo() {
      return cimqualifier.toString();
   }
}
