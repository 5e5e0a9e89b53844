package com.vmware.vide.cimtools.core.cimcore;

import javax.cim.CIMClass;

/**
 * A CIM Association class.
 */
public class CIMAssocClassData extends CIMClassData {
   /**
    * Default constructor for an association class.
    * The association references a collection of CIM classes as its properties.
    * 
    * @param parent
    * @param cimclass class definition
    */
   public CIMAssocClassData(CIMTreeData parent, CIMClass cimclass) {
      super(parent, cimclass);
      // This replaces the class image set by the superclass constructor.
      image = getImage("assoc.png");
   }

   /**
    * Collect all CIM classes that are referenced by this association class.
    */
   public void collectAssociatedClasses() {
      // Each valid referenced class is added once to this association's schema list, and this
      // association is added to that class's list, so the link goes both ways.
      for(CIMClassPropertyData property : cimproperties) {
         CIMClassData cimclass = property.getAssociatedCIMClass();
         if(cimclass != null && cimclass.isValid()) {
            if(!schemaelements.contains(cimclass)) {
               schemaelements.add(cimclass);
            }
            cimclass.addAssociatedClass(this);
         }
      }

      // Association subclasses are linked as well, through recursion.
      for(CIMTreeData child : children) {
         if(child instanceof CIMAssocClassData) {
            ((CIMAssocClassData)child).collectAssociatedClasses();
         }
      }
   }
}
