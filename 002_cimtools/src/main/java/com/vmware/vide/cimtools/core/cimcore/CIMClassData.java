/*
 * Models one CIM class as a tree node: it wraps the class definition, builds group nodes for its
 * methods, properties and qualifiers, and holds subclasses as children. The same node answers
 * different views by handing back its instance group, its WBEM operation items or the generic tree
 * children. Subclass nodes are attached through isSuperClassOf, which walks the hierarchy to the
 * matching superclass and creates the node via createCIMClassData. find and getAllCIMClass search
 * or flatten that hierarchy depth-first.
 */
package com.vmware.vide.cimtools.core.cimcore;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMClass;
import javax.cim.CIMObjectPath;

/**
 * Class related definitions
 */
public class CIMClassData extends CIMTreeData {
   CIMClass cimclass;
   CIMInstanceGroup instgroup;
   /**
    * Property nodes collected while the property group is built; association classes read them to
    * resolve the classes they reference.
    */
   ArrayList<CIMClassPropertyData> cimproperties;
   /**
    * Groups returned for the WBEM operation view, built by a second getSubtreeItems call, so they
    * are distinct node objects from those in subtreeelements.
    */
   List<CIMTreeData> wbemelements;

   public CIMClassData(CIMTreeData parent, CIMClass cimclass) {
      super(parent,
            (cimclass != null ? cimclass.getName() : null),
            getImage("cimclass.png"));

      this.cimclass = cimclass;
      cimproperties = new ArrayList<CIMClassPropertyData>();
      instgroup = new CIMInstanceGroup(this);
      subtreeelements = new ArrayList<CIMTreeData>();
      // The instance group is listed first, ahead of the three component groups, and only when it
      // reports itself valid.
      if(instgroup.isValid()) {
         subtreeelements.add(instgroup);
      }
      subtreeelements.addAll(getSubtreeItems());
      wbemelements = getSubtreeItems();
   }
   public boolean isValid() {
      if(cimclass != null) {
         return true;
      }
      return false;
   }
   public Object[] getChildren(String viewid, int viewtype) {
      // The instance view delegates to the instance group, the WBEM operation view gets
      // wbemelements, and every other view falls back to the inherited children.
      if(isInstanceView(viewid)) {
         return instgroup.getChildren(viewid, viewtype);
      }
      else if(isWBEMOperationView(viewid)) {
         return wbemelements.toArray();
      }

      return super.getChildren(viewid, viewtype);
   }
   public String getCIMClassName() {
      return cimclass.getName();
   }
   public CIMObjectPath getObjectPath() {
      return cimclass.getObjectPath();
   }
   public String getCIMInfo() {
      return cimclass.toString();
   }

   /**
    * Initialize cim components of a cim class. Cim components are methods,
    * properties and qualifiers.
    */
   private List<CIMTreeData> getSubtreeItems() {
      ArrayList<CIMTreeData> elements = new ArrayList<CIMTreeData>();

      ArrayList<CIMTreeData> methods = new ArrayList<CIMTreeData>();
      for(int i = 0; i < cimclass.getMethodCount(); ++i) {
         CIMMethodData cimmethod = new CIMMethodData(this,
                                                     cimclass.getMethod(i));
         if(cimmethod.isValid()) {
            methods.add(cimmethod);
         }
      }
      // Each group node is created even when its list is empty; only components whose wrapper is
      // valid are kept in it.
      CIMTreeData methoddata = new CIMTreeData(this,
                                               getGroupTitle(2),
                                               getImage("method.png"),
                                               methods,
                                               null,
                                               null);
      elements.add(methoddata);

      ArrayList<CIMTreeData> properties = new ArrayList<CIMTreeData>();
      for(int i = 0; i < cimclass.getPropertyCount(); ++i) {
         CIMClassPropertyData cimproperty =
            new CIMClassPropertyData(this, cimclass.getProperty(i));
         if(cimproperty.isValid()) {
            properties.add(cimproperty);
            cimproperties.add(cimproperty);
         }
      }
      CIMTreeData propertydata = new CIMTreeData(this,
                                                 getGroupTitle(3),
                                                 getImage("property.png"),
                                                 properties,
                                                 null,
                                                 null);
      elements.add(propertydata);

      ArrayList<CIMTreeData> qualifiers = new ArrayList<CIMTreeData>();
      for(int i = 0; i < cimclass.getQualifierCount(); ++i) {
         CIMQualifierData cimqualifier =
            new CIMQualifierData(this, cimclass.getQualifier(i));
         if(cimqualifier.isValid()) {
            qualifiers.add(cimqualifier);
         }
      }
      CIMTreeData qualifierdata = new CIMTreeData(this,
                                                  getGroupTitle(4),
                                                  getImage("qualifier.png"),
                                                  qualifiers,
                                                  null,
                                                  null);
      elements.add(qualifierdata);

      return elements;
   }

   /**
    * Every CIM class could have a super class. Therefor this method return the
    * root class in an superclass hierarchy.
    * 
    * @return Root CIM class
    */
   public CIMClassData getRootCIMClass() {
      // Example: if B's parent is A and A's parent is the host, a call on B moves to A and returns
      // A, because A's parent is the host.
      CIMClassData superclass = this;

      do {
         Object parent = superclass.getParent();
         if(parent instanceof CIMHost) {
            return superclass;
         }

         // A parent that is neither a host nor a class, including null, ends the walk, and the
         // method returns null.
         superclass = parent instanceof CIMClassData ? (CIMClassData)parent
                                                     : null;
      }
      while(superclass != null);

      return null;
   }

   public String getClassName() {
      return cimclass.getName();
   }
   public String getSuperClassName() {
      return cimclass.getSuperClassName();
   }
   public boolean isAssociation() {
      return cimclass.isAssociation();
   }
   public boolean isSuperClassOf(CIMClass cimclass, boolean append) {
      // Only the direct superclass name is compared, case-sensitively; the incoming class is
      // expected to have a non-null superclass name.
      if(cimclass.getSuperClassName().equals(this.cimclass.getName())) {
         if(append) {
            CIMClassData classdata = createCIMClassData(this, cimclass);
            // Returns true even when the created node is invalid and not added, because the
            // superclass was still found.
            if(classdata.isValid()) {
               children.add(classdata);
            }
         }
         return true;
      }

      // Otherwise the subtree is searched depth-first and the search stops at the first descendant
      // that matches, so at most one node is appended per call.
      for(int i = 0; i < children.size(); ++i) {
         Object child = children.get(i);
         if(child instanceof CIMClassData &&
            ((CIMClassData)child).isSuperClassOf(cimclass, append)) {

            return true;
         }
      }

      return false;
   }
   public CIMClassData find(String classname) {
      // Case-insensitive pre-order search: this node is tested before any descendant, and the
      // first hit wins.
      if(name.equalsIgnoreCase(classname)) {
         return this;
      }

      for(CIMTreeData child : children) {
         if(child instanceof CIMClassData) {
            CIMClassData foundclass = ((CIMClassData)child).find(classname);
            if(foundclass != null) {
               return foundclass;
            }
         }
      }

      return null;
   }
   public CIMClassData find(CIMClassData classdata) {
      if(this == classdata) {
         return this;
      }
      else if(getCIMClassName().equalsIgnoreCase(classdata.getClassName())) {
         return this;
      }

      for(CIMTreeData child : children) {
         if(child instanceof CIMClassData) {
            CIMClassData foundclass = ((CIMClassData)child).find(classdata);
            if(foundclass != null) {
               return foundclass;
            }
         }
      }

      return null;
   }
   public void addAssociatedClass(CIMClassData classdata) {
      // An entry already present according to the list's contains is not added again.
      if(!schemaelements.contains(classdata)) {
         schemaelements.add(classdata);
      }
   }
   public List<CIMClassData> getAllCIMClass() {
      // Pre-order flattening: this class first, then each subclass subtree in child order.
      List<CIMClassData> allclasses = new ArrayList<CIMClassData>();
      allclasses.add(this);
      for(CIMTreeData child : children) {
         if(child instanceof CIMClassData) {
            allclasses.addAll(((CIMClassData)child).getAllCIMClass());
         }
      }
      return allclasses;
   }

   public static CIMClassData createCIMClassData(CIMTreeData parent,
                                                 CIMClass cimclass) {
      CIMClassData classdata;
      // The association test runs first, so an association class becomes CIMAssocClassData even if
      // it would also pass the indication test.
      if(cimclass.isAssociation()) {
         classdata = new CIMAssocClassData(parent, cimclass);
      }
      else if(CIMIndClassData.isIndicationClass(parent, cimclass)) {
         classdata = new CIMIndClassData(parent, cimclass);
      }
      else {
         classdata = new CIMClassData(parent, cimclass);
      }
      return classdata;
   }
}
