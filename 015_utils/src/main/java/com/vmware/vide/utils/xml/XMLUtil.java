/*
 * Static helpers for reading and editing a DOM tree, such as finding children by name, reading
 * leading text, and keeping per-column width settings as <column> elements with <id> and <width>
 * children under a page node. Width lookups and updates go through the child-lookup and text
 * helpers, and new elements are built through XMLParser. Two string helpers, storeComments and
 * restoreComments, turn XML comment markers into <comment> tags and back again.
 */
package com.vmware.vide.utils.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {
   /**
    * Only direct children are scanned, and only element nodes whose tag matches exactly are kept,
    * in document order. If nothing matches, the result is an empty list rather than null.
    */
   static public ArrayList<Node> getAllChildrenNamed(String name, Node parent) {
      ArrayList<Node> list = new ArrayList<>();
      NodeList children = parent.getChildNodes();
      for (int i=0; i<children.getLength(); i++) {
         Node node = children.item(i);
         if (node.getNodeType() == Node.ELEMENT_NODE) {
            String tag = node.getNodeName();
            if (tag.equals(name)) {
               list.add(node);
            }
         }
      }
      return list;
   }
   
   /*
    * Get the first child node with the specified name
    */
   static public Node getChildNamed(String id, Node parent) {
      NodeList children = parent.getChildNodes();
      for (int i=0; i<children.getLength(); i++) {
         Node n = children.item(i);
         // Node type is not checked here, so any child node whose name matches is returned, not
         // only elements.
         if (n.getNodeName().equals(id)) {
            return n;
         }
      }
      return null;
   }
   
   /*
    * Get the node's value for the first child node with the specified name:  eg,
    * 
    * <foo>
    *   <bar>bar_value</bar>
    * </foo>
    * 
    * getChildValue("bar", nodefoo)  will return "bar_value"
    * 
    * Returns "" if there is no such child.
    */
   static public String getChildValue(String id, Node parent) {
      Node n = XMLUtil.getChildNamed(id, parent);
      if (n == null) {
         return "";
      }
      // This can still return null, which happens when the child exists but its first child is not
      // text. Callers therefore see "" for a missing child and null for a child with no leading
      // text.
      return XMLUtil.getTextNodeValue(n);
   }
   
   /*
    * Returns true if the node's first child is a text node.
    */
   static public boolean isTextNode(Node node) {
      if (node.getFirstChild() == null) {
         return false;
      }
      // Only the first child is checked, so <a>x<b/></a> counts as text, while <a><b/>x</a> does
      // not.
      if (node.getFirstChild().getNodeType() == Node.TEXT_NODE) {
         return true;
      }
      return false;
   }
   
   static public String getTextNodeValue(Node node) {
      if (isTextNode(node) == false) {
         return null;
      }
      return node.getFirstChild().getNodeValue();
   }
   
   static public int getColumnWidth(Node pageNode, String col) {
      int n = -1;
      String id;
      if (pageNode == null || col == null)
         return -1;
      // With <column><id>name</id><width>120</width></column>, the call getColumnWidth(page,
      // "name") returns 120. If no column matches, or the matching columns have an empty width,
      // the result stays -1.
      ArrayList<Node> cols = XMLUtil.getAllChildrenNamed("column", pageNode);
      for (Node c : cols) {
         id = XMLUtil.getChildValue("id", c);
         if (id==null || id.equals(col) == false)
            continue;
         id = XMLUtil.getChildValue("width", c);
         if (id==null || id.isEmpty()) {
            continue;
         }
         // Integer.parseInt throws NumberFormatException if the width text is not a whole number.
         n = Integer.parseInt(id);
         break;
      }
      return n;
   }
   
   static public void setColumnWidth(Document myDoc, Node pageNode, String col, int width) {
      String id;
      ArrayList<Node> cols = XMLUtil.getAllChildrenNamed("column", pageNode);
      Node foundCol = null;
      for (Node c : cols) {
         id = XMLUtil.getChildValue("id", c);
         if (id != null && id.equals(col)) {
            foundCol = c;
            break;
         }
      }
      // When no column matches, a new column is appended with its id set, so the width step below
      // always has a column to write to.
      if (foundCol == null) {
         foundCol = myDoc.createElement("column");
         pageNode.appendChild(foundCol);
         XMLParser.createTextElementAndValue(myDoc, foundCol, "id", col);
      }
      Node widthNode = XMLUtil.getChildNamed("width", foundCol);
      String wstr = Integer.toString(width);
      if (widthNode == null) {
         XMLParser.createTextElementAndValue(myDoc, foundCol, "width", wstr);
      }
      else {
         XMLParser.replaceNodeValue(myDoc, widthNode, wstr, true, true);
      }
   }
   
   /*
    *  Replaces XML comment markers found after the given start tag with <comment> tags,
    *  so the comment text is kept as regular content; restoreComments turns them back.
    */
   public static final String XML_START_COMMENT = "<!--";
   public static final String XML_END_COMMENT = "-->";
   public static final String XML_START_COMMENT_REPLACEMENT_TAG = "<comment>";
   public static final String XML_END_COMMENT_REPLACEMENT_TAG = "</comment>";
    
   static public String storeComments(String xmlString, String startXMLTAG) {
      StringBuffer sb = new StringBuffer(xmlString);
      int start = sb.indexOf(startXMLTAG);
      if (start < 0) {
         return xmlString;   // start tag not found
      }
      // The search begins at the start tag, so any comments earlier in the text are left as they
      // are.
      int startComment = sb.indexOf(XML_START_COMMENT, start);
      int endComment;
      while (startComment > 0) {
         sb.replace(startComment, startComment+XML_START_COMMENT.length(), XML_START_COMMENT_REPLACEMENT_TAG);
         // The closing marker is searched for only after the start of this comment, so each "<!--"
         // pairs with the next "-->".
         endComment = sb.indexOf(XML_END_COMMENT, startComment+XML_START_COMMENT.length());
         sb.replace(endComment, endComment+XML_END_COMMENT.length(), XML_END_COMMENT_REPLACEMENT_TAG);
         startComment = sb.indexOf(XML_START_COMMENT, endComment);
      }
      return sb.toString();
   }
   
   static public String restoreComments(String xmlString) {
      xmlString = xmlString.replace(XML_START_COMMENT_REPLACEMENT_TAG, XML_START_COMMENT);
      xmlString = xmlString.replace(XML_END_COMMENT_REPLACEMENT_TAG, XML_END_COMMENT);
      return xmlString;
   }
   
   static public void insertNodes(Node node, List<Node> nodes, Node refNode) {
      if (nodes.isEmpty()) {
         return;
      }
      for (Node n : nodes) {
         // Following DOM insertBefore rules, a null refNode appends instead. Each node is placed
         // before refNode in turn, so the list order is kept.
         node.insertBefore(n, refNode);
      }
      // The caller's list is emptied once its nodes have been moved into the tree.
      nodes.clear();
   }
   
   static public void appendNodes(Node node, List<Node> nodes) {
      if (nodes.isEmpty()) {
         return;
      }
      for (Node n : nodes) {
         node.appendChild(n);
      }
      nodes.clear();
   }
}
