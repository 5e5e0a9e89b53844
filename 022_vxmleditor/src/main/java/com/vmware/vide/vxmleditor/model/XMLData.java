package com.vmware.vide.vxmleditor.model;

import com.vmware.vide.vxmleditor.Activator;
import com.vmware.vide.vxmleditor.Schema;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Node;

/**
 * @brief XML Data node data presentation class providing text, image and 
 * general element interfaces.<p>
 * It embeds the following elements in order to store and work.
 * 
 * <li><b>parent</b>         A parent XML data node.
 * <li><b>schemaelement</b>  An instance of Schema.Elem, a WebService Schema 
 *                           building object element.
 * <li><b>xmlnode</b>        An instance of Node, a W3C XML Document root 
 *                           object node.
 * <li><b>imagedesc</b>      An instance of ImageDescriptor, a JFace 
 *                           image descriptor
 * <li><b>image</b>          An instance of Image, a SWT/JFace image resource 
 *                           to display
 * <li><b>isremovable</b>    A boolean to indicate if the element is removable
 */
public class XMLData {

   public static final String BOOLEAN_TRUE = "true";
   public static final String BOOLEAN_FALSE = "false";
   
   protected static final String GROUP_ELEMENT = "group";
   protected XMLData parent;
   protected Schema.Elem schemaelement;
   protected Node xmlnode;
   protected ImageDescriptor imagedesc;
   protected Image image;
   protected boolean isremovable;
   
   /**
    * @brief Public XMLData class constructor with the following parameters.<p>
    * 
    * @param parent    - Parent XMLData object
    * @param element   - Schema.Elem contains the schema information
    * @param node      - Node contains XML node in the DOM document
    */
   public XMLData(XMLData parent, Schema.Elem element, Node node) {
      this.parent = parent;
      
      schemaelement = element;
      xmlnode = node;
      imagedesc = (xmlnode != null) ? getImageDescriptor(xmlnode) : null;
      image = (imagedesc != null) ? imagedesc.createImage() : null;
      isremovable = true;
   }
   
   public XMLData(XMLData parent, Schema schema, Node node) {
      this(parent, getSchemaElement(parent, schema, node), node);
   }

   public Schema getSchema() {
      return parent.getSchema();
   }

   public Node getNode() {
      return xmlnode;
   }
   
   public String getText() {
      return (xmlnode != null) ? xmlnode.getNodeName() : "";
   }
   
   public Object getParentNode() {
      return xmlnode.getParentNode();
   }
   
   public Schema.Elem getSchemaElement() {
      return schemaelement;
   }
   
   public ImageDescriptor getImageDescriptor() {
      return imagedesc;
   }
   
   public Image getImage() {
      return image;
   }
   
   public boolean isBoolean() {
      return ((schemaelement != null) && (schemaelement.getType() != null)) ?
              schemaelement.getType().isBoolean : false;
   }
   
   public boolean isEnum() {
      return ((schemaelement != null) && (schemaelement.getType() != null)) ?
              schemaelement.getType().isEnum : false;
   }

   public boolean isRemovable() {
      return isremovable;
   }

   public void setRemovable(boolean removable) {
      this.isremovable = removable;
   }

   /**
    * @brief Get the Enum values string array.<p>
    * This method returns an array of the enum string values if a XMLData input
    * element is enum type and has valid enumerate string values.
    * 
    * @return An array of string value of this XMLData object
    */
   public String[] getEnumValues() {
      if(isEnum() == true) {
         Schema.Type type = schemaelement.getType();
         if((type != null) && (type.values != null))
            return type.values.toArray(new String[type.values.size()]);
      }
      
      return (new String[] {});
   }
   
   public boolean getBooleanValue() {
      return (isBoolean() == true) ? getBooleanValue(xmlnode.getNodeValue()) : false;
   }

   protected Schema.Elem[] getSchemaChildrenElements() {
      Schema.Elem[] elems = null;
      
      if(schemaelement != null) {
         Schema.Type type = schemaelement.getType();
         if((type != null) && (type.elems != null))
            elems = type.elems.toArray(new Schema.Elem[type.elems.size()]);
      }
      
      return elems;
   }
   
   protected static Schema.Elem getSchemaElement(XMLData parent, Schema schema, Node node) {
      if(schema != null) {
         Schema.Elem[] elements = (parent != null) ? parent.getSchemaChildrenElements() : null;
         if(elements == null)
            elements = schema.getRootElements();
         
         if(elements != null)
            return getElement(node.getNodeName(), elements);
      }
      
      return null;
   }

   protected static Schema.Elem getElement(String elemname, Schema.Elem[] elements) {
      for(Schema.Elem element : elements) {
         if(element.getName().equals(elemname) == true)
            return element;
         
         if((element.getTagType() != null) && (element.getTagType().equals(GROUP_ELEMENT))) {
            Schema.Type grouptype = element.getType();
            if(grouptype != null) {
               Schema.Elem elem = getElement( elemname, grouptype.elems.
                                              toArray( new Schema.Elem[grouptype.elems.size()]) );
               if(elem != null)
                  return elem;
            }
         }
      }
      
      return null;
   }
   
   final public boolean getBooleanValue(String value) {
      if(value == null)
         return false;
      
      if(value.equals(BOOLEAN_TRUE))
         return true;
      
      if(value.equals(BOOLEAN_FALSE))
         return false;
      
      try {
         return (Integer.parseInt(value) != 0);
      } catch (Exception e) { }
      
      return false;
   }
   
   private ImageDescriptor getImageDescriptor(Node node) {
      switch(node.getNodeType()) {
         case Node.ELEMENT_NODE:
            return Activator.getDefault().getImageDescriptor("element_obj.gif");
         case Node.DOCUMENT_TYPE_NODE:
            return Activator.getDefault().getImageDescriptor("doctype.gif");
         case Node.ATTRIBUTE_NODE:
            return Activator.getDefault().getImageDescriptor("attribute_obj.gif");
         case Node.ENTITY_NODE:
         case Node.ENTITY_REFERENCE_NODE:
            return Activator.getDefault().getImageDescriptor("entity.gif");
         case Node.NOTATION_NODE:
            return Activator.getDefault().getImageDescriptor("notation.gif");
         case Node.COMMENT_NODE:
            return Activator.getDefault().getImageDescriptor("comment_obj.gif");
         case Node.PROCESSING_INSTRUCTION_NODE:
            return Activator.getDefault().getImageDescriptor("proinst_obj.gif");
         case Node.CDATA_SECTION_NODE:
            return Activator.getDefault().getImageDescriptor("cdatasection.gif");
         default:
            return Activator.getDefault().getImageDescriptor("text.gif");
      }
   }
}
