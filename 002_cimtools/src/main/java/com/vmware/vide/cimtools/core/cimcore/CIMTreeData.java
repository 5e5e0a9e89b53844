/*
 * Base node for every entry in the CIM browser trees, holding a parent link, display name, icon,
 * depth and three child lists. Ancestor lookups such as getCIMHost walk the parent chain, and
 * getAllTreeObjects returns the path from the root down to this node. Subclasses override
 * validity, children, column text and class name; here getChildren returns schema elements for the
 * references tree in the schema view and plain children otherwise. Static factories make
 * parentless error and warning nodes for showing a message in a tree.
 */
package com.vmware.vide.cimtools.core.cimcore;

import com.vmware.vide.cimtools.CIMToolsPlugin;

import java.util.ArrayList;

import javax.cim.CIMObjectPath;

import org.eclipse.swt.graphics.Image;

public class CIMTreeData {
   /**
    * Group codes double as indexes into TREEGROUP_TITLE and as the tree type passed to
    * getChildren.
    */
   protected static final int TREEGROUP_INSTANCES = 0;
   protected static final int TREEGROUP_REFERENCES = 1;
   protected static final int TREEGROUP_METHODS = 2;
   protected static final int TREEGROUP_PROPERTIES = 3;
   protected static final int TREEGROUP_QUALIFIERS = 4;
   protected static final String[] TREEGROUP_TITLE = new String[] {"Instances", "References", "Methods", "Properties", "Qualifiers"};
   /**
    * Column indexes read by getColumnText and getColumnImage in this class and its subclasses.
    */
   protected static final int COL_NAME = 0;
   protected static final int COL_TYPE = 1;
   protected static final int COL_VALUE = 2;
   
   protected CIMTreeData parent;
   protected String name;
   protected int level;
   protected Image image;
   protected ArrayList<CIMTreeData> children; // sub element of non hierachical structure, such as class element instance. like CIMClass->CIMQualifer
   protected ArrayList<CIMClassData> schemaelements; // and hierachical one
   protected ArrayList<CIMTreeData> subtreeelements;
   
   public CIMTreeData(CIMTreeData parent, String name, Image image, ArrayList<CIMTreeData> children, ArrayList<CIMClassData> schemaelements,
                      ArrayList<CIMTreeData> subtreeelements) {
      this.parent = parent;
      this.name = name;
      // A null parent gives level 1, so a node two steps below a root has level 3.
      this.level = (parent != null && parent instanceof CIMTreeData)?(parent.level + 1):1;
      this.image = image;
      // Null lists are replaced by empty ones, so all three lists are non-null and can be added to
      // without checks.
      this.children = (children != null)?children:new ArrayList<CIMTreeData>();
      this.schemaelements = (schemaelements != null)?schemaelements:new ArrayList<CIMClassData>();
      this.subtreeelements = (subtreeelements != null)?subtreeelements:new ArrayList<CIMTreeData>();
   }
   
   public CIMTreeData(CIMTreeData parent, String name, Image image) { 
      this(parent, name, image, new ArrayList<CIMTreeData>(), new ArrayList<CIMClassData>(), new ArrayList<CIMTreeData>());
   }
   
   public CIMTreeData(CIMTreeData parent, String name) { // can be CIMClassData, CIMInstanceData, CIMObject, CIMObject's subelement class
      this(parent, name, null);
   }
   
   public boolean isValid() {
      return true;
   }
   
   /**
    * Only the references tree in the schema view shows schema elements; every other view or tree
    * type shows children.
    */
   public Object[] getChildren(String viewid, int treetype) {
      if (treetype == TREEGROUP_REFERENCES) {
         if (isSchemaView(viewid)) {
            return getSchemaChildren();
         }
      }
      return children.toArray();
   }
   
   /**
    * Builds the full child array just to count it, so for a lazy subclass such as the reference
    * group, asking whether children exist starts the load.
    */
   public boolean hasChildren(String viewid, int treetype) {
      int length = getChildren(viewid, treetype).length;
      if (length > 0) {
         return true;
      } else {
         return false;
      }
   }
   
   public CIMClassData[] getSchemaChildren() {
      return schemaelements.toArray(new CIMClassData[schemaelements.size()]);
   }
   
   public CIMTreeData[] getSubTreeChildren() {
      return subtreeelements.toArray(new CIMTreeData[subtreeelements.size()]);
   }
   
   public CIMTreeData getParent() {
      return parent;
   }
   
   public String getText() {
      return name;
   }
   
   public String getColumnText(int colindex) {
      if (colindex == COL_NAME) {
         return name;
      } else {
         return "";
      }
   }

   public Image getImage() {
      return image;
   }
   
   public Image getColumnImage(int colindex) {
      if (colindex == COL_NAME) {
         return image;
      } else {
         return null;
      }
   }
   
   public int getLevel() {
      return level;
   }
   
   public String getCIMClassName() { // get the class name of current treedata node, for CIMInstanceData will return its class name
      return ""; // for group item, it reuturns ""
   }

   public ArrayList<CIMTreeData> getAllTreeObjects() {
      // Recurses to the root first and appends on the way back, so the list runs root first; a
      // root gives a one-element list.
      ArrayList<CIMTreeData> treeobjects = (parent != null && parent instanceof CIMTreeData)?parent.getAllTreeObjects():new ArrayList<CIMTreeData>();
      treeobjects.add(this);
      return treeobjects;
   }
   
   /**
    * Starts at the parent, so a CIMHost node does not find itself; returns null when no host lies
    * above.
    */
   public CIMHost getCIMHost() {
      CIMTreeData rootparent = this.parent;
      while (rootparent != null) {
         if (rootparent instanceof CIMHost) {
            return (CIMHost)rootparent;
         } else {
            rootparent = rootparent.getParent();
         }
      }
      return null;
   }
   
   public String getCIMInfo() {
      return "";
   }
   
   /**
    * Clears schema elements here and in every descendant reached through children, not through the
    * other two lists.
    */
   protected void cleanSchemaElements() {
      this.schemaelements.clear();
      for (CIMTreeData element : children) {
         element.cleanSchemaElements();
      }
   }
   
   protected CIMObjectPath getObjectPath() {
      return null;
   }
   
   protected boolean isInheritanceView(String viewid) {
      return "com.vmware.vide.cimtools.inheritanceview".equals(viewid);
   }
   
   protected boolean isSchemaView(String viewid) {
      return "com.vmware.vide.cimtools.schemaview".equals(viewid);
   }
   
   protected boolean isInstanceView(String viewid) {
      return "com.vmware.vide.cimtools.instanceview".equals(viewid);
   }
   
   protected boolean isWBEMOperationView(String viewid) {
      return "com.vmware.vide.cimtools.wbemoperationview".equals(viewid);
   }
   
   protected static Image getImage(String imageid) {
      return CIMToolsPlugin.getDefault().getImage(imageid);
   }
   
   protected static String getGroupTitle(int type) {
      // Codes at or past the table length, such as 5, give an empty title.
      return (type < TREEGROUP_TITLE.length)?TREEGROUP_TITLE[type]:"";
   }
   
   /**
    * Builds a parentless level-1 node named by the message with an error icon; the warning variant
    * below differs only in its icon.
    */
   public static CIMTreeData getErrorMesgTreeData(String errormsg) {
      return new CIMTreeData(null, errormsg, CIMTreeData.getImage("error.png"), null, null, null);
   }
   
   public static CIMTreeData getWraningMsgTreeData(String warningmsg) {
      return new CIMTreeData(null, warningmsg, CIMTreeData.getImage("warning.png"), null, null, null);
   }
}
