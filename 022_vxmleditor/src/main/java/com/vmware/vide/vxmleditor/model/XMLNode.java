package com.vmware.vide.vxmleditor.model;

import com.vmware.vide.vxmleditor.Schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @brief XMLNode class provides XML Node view of the XML document DOM tree.<p>
 * It is a subclass of XMLData, to provide additional data view information on
 * attributes and children info.<p>
 * 
 * Taking below example, root_text node explains how the hierarchy will work.
 * 
 *    XML Document root node
 *       <?xml version="1.0" ?> - XML Header node
 *    RootNode   
 *       <root_text>            - Text node
 *          <node_a>            - Child node A
 *             [node_a_text]    - Text node
 *             <node_a_1>A_1</node_a_1>    - Child node A_1
 *             <node_a_2>                  - Child node A_2
 *                <node_a_2_1>A_2_1</node_a_2_1> - Sub child node A_2_1 
 *             </node_a_2>
 *          </node_a>
 *          <node_b b_a1="b_av1" b_a2="b_av2">B</node_b>    - Child node B
 *       </root_text>
 *       <!-- A comment node -->  - Comment
 *       <root2></root2>        - end
 */
public class XMLNode extends XMLData {
   
   private final static String NODE_SEPARATOR = ":";
   protected List<XMLNode> children;
   protected Map<String, XMLAttribute> attributes;

   /**
    * @brief Public constructor of the class with the following parameters.
    * 
    * @param parent         - XMLData instance of the parent node
    * @param schema         - Schema instance of the XML document
    * @param node           - Node instance of the XML document node
    * @param skipcomment    - Boolean to tell if comment nodes are skipped
    */
   public XMLNode(final XMLData parent, final Schema schema, final Node node, final boolean skipcomment) {
      super(parent, schema, node);

      attributes = collectAttributes(this, schemaelement, xmlnode);
      children = collectChildren(this, schema, xmlnode, skipcomment);
   }

   /**
    * @brief @sa XMLNode + The parent node contains all the parameters except schema.
    */
   public XMLNode(final XMLNode parent, final Node node, final boolean skipcomment) {
      this(parent, parent.getSchema(), node, skipcomment);
   }
   
   public XMLNode[] getChildren(boolean ignoretextnode) {
      if((ignoretextnode == true) && (getTextNode(false) != null))
         return new XMLNode[0];
      
      return children.toArray(new XMLNode[children.size()]);
   }

   public XMLNode[] getChildrenWithComments() {
     final List<XMLNode> children = collectChildren(this, getSchema(), xmlnode, false);
     return children.toArray(new XMLNode[children.size()]);
  }

   public Map<String, XMLAttribute> getAttributes() {
      return attributes;
   }
   
   public boolean hasChildren() {
      if(getChildren(true).length > 0)
         return true;
      
      return false;
   }
   
   @Override
   public String getText() {
      if((this.xmlnode.getNodeName() != null) && (!this.xmlnode.getNodeName().isEmpty()))
         return this.xmlnode.getNodeName();  
      else {
         // This might be a text node
         if(this.xmlnode.getNodeType() == Node.TEXT_NODE)
         {
             return this.xmlnode.getNodeValue();
         }
      }
      
      return ""; 
   }

   public boolean hasThisAttribute(Object attr) {
      if((attr instanceof XMLAttribute) && (attributes.containsKey(((XMLAttribute)attr).getName())))
         return true;
      
      return false;      
   }
   
   public boolean isLeafTextNode() {
      Node textnode = getTextNode(false);
      if(textnode != null)
         return true;

      if((schemaelement == null) || (schemaelement.getType() == null) ||
         (schemaelement.getType().elems == null) || (schemaelement.getType().elems.size() == 0) )
         return true;
      
      return false;
   }
   
   public boolean hasText() {
      Node textnode = getTextNode(false);
      if(textnode != null)
         return true;
      
      if((schemaelement != null) && (schemaelement.getType() != null)) {
         Schema.Type t = schemaelement.getType();
         if(t.isSimple() == true)
            return true;
         else if((t.isComplex() == true) && (t.isMixedModel() == true))
            return true;
      }
  
      return false;
  }
  
  public String getTextNodeValue() {
      Node node = getTextNode(false);
      return (node != null) ? node.getNodeValue() : "";
  }
  
  public void setTextNodeValue(String text, boolean create) {
      Node node = getTextNode(create);
      if(node != null)
         node.setNodeValue(text);
  }

  private Node getTextNode(boolean create) {
      if(children.size() == 1) {
         Node node = children.toArray(new XMLNode[0])[0].getNode();
         if(node.getNodeType() == Node.TEXT_NODE)
            return node;
      }
      
      if(create == true) {
         for(XMLNode child : children) {
            if(child.getNode().getNodeType() == Node.TEXT_NODE)
               return child.getNode();
         }
         Node node = xmlnode.getOwnerDocument().createTextNode("");
         children.add(new XMLNode(this, node, true));
         xmlnode.appendChild(node);
         return node;
      }
      
      return null;
  }
  
   /**
    * Function to update the text value to the object which can be:<p>
    * 1> text node   - XMLNode<p>
    * 2> attribute   - XMLAttribute<p>
    * 
    * @param object     - XMLNode or XMLAttribute
    * @param text       - Updated text value to set to the object.
    */
   public void updated(Object object, String text) {
      if(object == this)
         setTextNodeValue(text, true);
      else if(hasThisAttribute(object) == true) {
         XMLAttribute attr = ((XMLAttribute)object);
         
         if((text == null) || (text.isEmpty() == true))
            attr.removeAttribute();
         else
            attr.setAttributeValue(text);
      }
      
      // Fire a JFace Viewer refresh notification
      fireDataChanged(IXMLDataModelListener.EVENT_EDITOR_INPUT_UPDATED);
   }

   /**
    * @brief The method will return a boolean value of the node string value
    * if schema element is a boolean type.<p>
    * 
    * @return boolean value of the node
    */
   @Override
   public boolean getBooleanValue() {      
      return (isBoolean() == true) ? getBooleanValue(getTextNodeValue()) : false;
   }
   
   public String getDescriptionFromSchema() {
      return (schemaelement != null) ? schemaelement.contextInfomationDescription : null;
   }
   
   public void fireDataChanged(int type) {
      XMLData rootnode = parent;
      while((rootnode != null) && ((rootnode instanceof XMLRootData) == false))
         rootnode = rootnode.parent;
      
      if(rootnode != null) {
         XMLDataModel model = ((XMLRootData)rootnode).getDataModel();
         model.fireModelChanged(type, this);
      }      
   }
   
   public void cleanupNode() {
      for(XMLNode child : children)
         child.cleanupNode();
      children.clear();
      xmlnode.getParentNode().removeChild(xmlnode);
   }
   
   /**
    * Remove a node (the node must be a valid children node of current node)<p>
    * 
    * @param node     - XMLNode to be removed 
    */
   public void removeChildNode(XMLNode node) {
      if(children.contains(node) == false)
         return;
      
      node.cleanupNode();
      children.remove(node);      
      fireDataChanged(IXMLDataModelListener.EVENT_EDITOR_ITEM_REMOVED);
   }
   
   public void removeChildNodeIncludingComment(XMLNode node) {
      node.cleanupNode();
      children.remove(node);      
      fireDataChanged(IXMLDataModelListener.EVENT_EDITOR_ITEM_REMOVED);
   }
   
   /**
    * Add a new element node to the current node
    * 
    * @param element  - Schema.Elem object
    */
   public void appendChildNode(Object element) {
      if((element == null) || ((element instanceof Schema.Elem) == false)) {
         System.out.println("Invalid schema information");
         return;
      }
      
      Schema.Elem elem = (Schema.Elem)element;
      Element node = xmlnode.getOwnerDocument().createElement(elem.getName());
      xmlnode.appendChild(node);
      children.add(new XMLNode(this, node, true));
      fireDataChanged(IXMLDataModelListener.EVENT_EDITOR_ITEM_ADDED);
   }

   /**
    * Add a new Comment child node to the current node.
    *
    * @param content - comment text
    */
   public void appendCommentNode(String content)
   {
      Comment comment = xmlnode.getOwnerDocument().createComment(content);
      xmlnode.appendChild(comment);

      // The comment is not added to the children list

      fireDataChanged(IXMLDataModelListener.EVENT_EDITOR_ITEM_ADDED);
   }

   /**
    * Add a child node with the text value related to the Schema Elem object.<p>
    * 
    * @param element     - Schema.Elem
    * @param content     - Content to be set to the added child node
    */
   public void appendChildNode(Object element, String content) {
      if((element == null) || ((element instanceof Schema.Elem) == false)) {
         System.out.println("Invalid schema information");
         return;
      }
      
      Schema.Elem elem = (Schema.Elem)element;      
      Element node = xmlnode.getOwnerDocument().createElement(elem.getName());
      node.setTextContent(content);
      xmlnode.appendChild(node);
      children.add(new XMLNode(this, node, true));
      fireDataChanged(IXMLDataModelListener.EVENT_EDITOR_ITEM_ADDED);
   }

   public Object[] getSchemaElements() {
      List<Schema.Elem> elements = new ArrayList<Schema.Elem>();
      if(schemaelement != null) {
         Schema.Type type = schemaelement.getType();
         if((type != null) && (type.elems.size() > 0)) {
            for (Schema.Elem elem : type.elems) {
               if((elem.getType() != null) && (elem.getTagType().equals(GROUP_ELEMENT)))
                  elements.addAll(elem.getType().elems);
               else
                  elements.add(elem);
            }
         }
      }
      
      return elements.toArray();
   }

   public List<Schema.Elem> getSchemaAttributes() {
      if(schemaelement != null) {
         Schema.Type t = schemaelement.getType();
         if(t != null)
            return t.attrs;
      }
      
      return null;
   }
   
   private XMLNode findNode(List<XMLNode> nodes, String nodetext) {
      if((nodes != null) && (nodes.size() != 0)) {
         for(XMLNode node : nodes) {
            if(node.getText().equals(nodetext) == true)
               return node;
         }
      }
      
      return null;
   }
   
   /**
    * Function to get the full node string text for node selection history.<p>
    * 
    * @return It returns the full path of the current selected node with the root 
    *         node as the first node. Node string are splited by a colon (:)
    * @note  Refer to the example illustrated previously in the function 
    *        description of mirror function getNodes().
    */
   public String getFullNodeText() {
      String key = getText();

      XMLData ancestor = parent;
      while(ancestor != null) {
         key = ancestor.getText() + NODE_SEPARATOR + key;
         ancestor = ancestor.parent;
      }
      
      return key;
   }

   /**
    * Function to generate the XMLNode object set. @sa getFullNodeText() function
    * description as the format of the parameter string format.<p>
    *
    * For example, we have configuration xml structure as below;
    *    root_node (XML header node)
    *       <root_text>
    *          <node_a>
    *             [node_a_text]
    *             <node_a_1>A_1</node_a_1>
    *          </node_a>
    *          <node_b b_a1="b_av1" b_a2="b_av2">B</node_b>
    *       </root_text>
    *       <node_c></node_c>
    *
    * 1> The selected XMLNode object is node_a_1 object
    * 2> Target XMLNode object is node_c object
    * 3> The @getFullNodeText() string formated result
    *    root_text:node_a:node_a_1 - node_c               
    *    
    * @param fullnodetext    - The format of the string as the description of @getFullNodeText    
    * @return Object Set of parent XMLData Object. A parent XMLData object contains
    * all of its children.
    */
   public XMLNode[] getNodesFromFullNodeText(String fullnodetext) {
      final String[] nodetexts = fullnodetext.split(NODE_SEPARATOR);      
      if((nodetexts.length != 0) && (nodetexts[0].equals(getText()))) {
         List<XMLNode> nodes = new ArrayList<XMLNode>();
         XMLNode child;
         int index = 1;
         List<XMLNode> cnodes = children;

         nodes.add(this);         
         while(index < nodetexts.length) {
            child = findNode(cnodes, nodetexts[index]);
            if(child == null)
               break;

            ++index;
            cnodes = child.children;
            nodes.add(child);
         }
         
         return nodes.toArray(new XMLNode[nodes.size()]);
      }
      
      return new XMLNode[] {};      
   }
   
   public static String getSchemaName(Object object) {
      return (object instanceof Schema.Elem) ? ((Schema.Elem) object).getName() : "";
   }
   
   private static List<XMLNode> collectChildren(XMLData parent, Schema schema, Node node, boolean skipcomment) {
      List<XMLNode> childnodes = new ArrayList<XMLNode>();

      NodeList nodelist = node.getChildNodes();
      for (int i = 0; i < nodelist.getLength(); i++) {
         Node child = nodelist.item(i);
         //Filter out the blank text node filled in by xml document builder
         if( (child.getNodeType() != Node.TEXT_NODE) ||
             ((child.getNodeValue() != null) && (child.getNodeValue().trim().isEmpty() == false)) )  {
            if( !(skipcomment && (child.getNodeType() == Node.COMMENT_NODE)) )
               childnodes.add(new XMLNode(parent, schema, child, skipcomment));
         }
      }

      return childnodes;
   }
   
   private static Map<String, XMLAttribute> collectAttributes(XMLData parent, Schema.Elem element, Node node) {
      Map<String, XMLAttribute> attrs = new LinkedHashMap<String, XMLAttribute>();
      Schema.Type type = (element != null) ? element.getType() : null;

      NamedNodeMap nodeattrs = node.getAttributes();
      if(nodeattrs != null) {
         for(int i = 0; i < nodeattrs.getLength(); ++i) {
            Node attrnode = nodeattrs.item(i);
            String attrname = attrnode.getNodeName();

            //Tells whether the attribute matched a schema definition;
            // otherwise one is created without schema information
            boolean attrcreated = false;

            if(type != null) {
               for(Schema.Elem attrelem : type.attrs) {
                  if(attrelem.getName().equals(attrname) == true) {
                     XMLAttribute xmlattr = new XMLAttribute(parent, attrelem);
                     xmlattr.setAttributeNode(attrnode);
                     attrs.put(attrname, xmlattr);
                     
                     attrcreated = true;
                  }
               }
            }
            
            if(attrcreated == false) {
               XMLAttribute xmlattr = new XMLAttribute(parent, null);
               xmlattr.setAttributeNode(attrnode);
               xmlattr.setAttributeName(attrname);
               attrs.put(attrname, xmlattr);
            }
         }
      }
      
      if(type != null) {
         for(Schema.Elem attr : type.attrs)
            if(attrs.containsKey(attr.getName()) == false)
               attrs.put(attr.getName(), new XMLAttribute(parent, attr));
      }
      
      return attrs;
   }
   
   public XMLData getParentData() {
      return parent;
   }
}
