package com.vmware.vide.vxmleditor.model;

import com.vmware.vide.vxmleditor.Schema;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * @brief XMLAttribute embeds the following elements in order to store and work.<p>
 * 
 * <li><b>schemaelement</b>  An instance of Schema.Elem, a WebService Schema building object element.
 * <li><b>xmlnode</b>        An instance of Node, a W3C XML Document root object node.
 * <li><b>imagedesc</b>      An instance of ImageDescriptor, a JFace image descriptor
 * <li><b>image</b>          An instance of Image, a SWT/JFace image resource to display
 * 
 * Attribute:
 *    <attr1> = <value1>
 *    <attr2> = <value2>
 *    
 */
public class XMLAttribute extends XMLData {

   String attrname = null;
   
   public XMLAttribute(XMLData parent, Schema.Elem schemaelement) {
      super(parent, schemaelement, null);
   }

   public boolean exists() {
      if(xmlnode != null)
         return true;
      else
         return false;
   }
   
   public String getName() {
      return (attrname != null) ? attrname : ((schemaelement != null) ? schemaelement.getName() : "");
   }

   public String getValue() {
      return (xmlnode != null) ? xmlnode.getNodeValue() : "";
   }
   
   public void setAttributeNode(Node attrnode) {
      xmlnode = attrnode;
   }
   
   public void setAttributeName(String name) {
      attrname = name;
   }
   
   public void removeAttribute() {
      Element node = (Element)parent.getNode();
      node.removeAttribute(getName());
      xmlnode = null;
   }
   
   public void setAttributeValue(String value) {
      if(xmlnode == null) {
         Element node = (Element)parent.getNode();
         node.setAttribute(getName(), value);
         xmlnode = node.getAttributeNode(getName());
      } else
         xmlnode.setNodeValue(value);
   }
}
