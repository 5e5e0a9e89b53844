/*
 * Static helpers that parse, query, edit and serialize DOM documents. A stream becomes a Document
 * through readXmlFromInputStream, values are read through XPath node sets, replaceXmlElement sets
 * or adds a text element under the root, and getXmlStringFromDocument writes the document back out
 * as a UTF-8 string. evaluate is the one XPath step behind getElements and getElementIfExist, and
 * getElement wraps getElementIfExist so that a missing node becomes an exception. No state is
 * kept: a new XPath or transformer is built on every call.
 */
package com.vmware.vide.vlogbrowser.core.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reading and editing of .logx documents.
 */
public class XmlDocUtils {

   /**
    * Sets the text of the root's child element of the given name, adding the element when it is
    * missing.
    */
   public static void replaceXmlElement(Document doc, String elementName, String value) {
      Element root = doc.getDocumentElement();
      Element element = null;
      NodeList children = root.getChildNodes();
      // Only direct children of the root are searched, and the loop stops at the first name match,
      // so a later element with the same name keeps its old text.
      for (int i = 0; i < children.getLength() && element == null; i++) {
         if (children.item(i).getNodeName().equals(elementName)) {
            // Text and comment nodes have names such as "#text", so they never match an ordinary
            // element name and the cast meets only elements.
            element = (Element) children.item(i);
         }
      }
      if (element == null) {
         // A missing element is appended as the root's last child, so the next call with the same
         // name finds it and reuses it.
         element = doc.createElement(elementName);
         root.appendChild(element);
      }
      // setTextContent replaces every child of the element with a single text node.
      element.setTextContent(value);
   }

   public static String getXmlStringFromDocument(Document doc) {
      try {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         // Only the encoding is set, so no indentation is added and the document's own whitespace
         // is kept.
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         StringWriter writer = new StringWriter();
         transformer.transform(new DOMSource(doc), new StreamResult(writer));
         return writer.toString();
      } catch (Exception e) {
         // Any transform failure is turned into an unchecked exception, so callers need no throws
         // clause.
         throw new IllegalStateException("Cannot write XML document: " + e.getMessage(), e);
      }
   }

   private static NodeList evaluate(Document doc, String xpath) throws XPathExpressionException {
      // The result is requested as a node set, so an expression that yields a number or a string
      // raises XPathExpressionException here.
      return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc,
            XPathConstants.NODESET);
   }

   /**
    * The texts of the nodes the XPath selects, or of their first child element named childName
    * ("" for the node's own text).
    */
   public static String[] getElements(Document doc, String xpath, String childName)
         throws XPathExpressionException {
      NodeList nodes = evaluate(doc, xpath);
      String[] result = new String[nodes.getLength()];
      for (int i = 0; i < result.length; i++) {
         Node node = nodes.item(i);
         // When childName is null or empty, the text of the selected node itself is used.
         if (childName != null && !childName.isEmpty()) {
            Node child = null;
            NodeList children = node.getChildNodes();
            // Only the first direct child with that name counts, and deeper descendants are not
            // searched.
            for (int j = 0; j < children.getLength() && child == null; j++) {
               if (children.item(j).getNodeName().equals(childName)) {
                  child = children.item(j);
               }
            }
            node = child;
         }
         // A node without the child gives "" rather than null, so the array has one entry per
         // selected node; for example, three nodes where the second lacks the child give {a, "",
         // c}.
         result[i] = node == null ? "" : node.getTextContent();
      }
      return result;
   }

   /**
    * The text of the first node the XPath selects; an exception when there is none.
    */
   public static String getElement(Document doc, String xpath) throws Exception {
      String value = getElementIfExist(doc, xpath);
      if (value == null) {
         // The message includes the XPath, so the caller can tell which lookup failed.
         throw new Exception("Element " + xpath + " not found");
      }
      return value;
   }

   /**
    * The text of the first node the XPath selects, or null.
    */
   public static String getElementIfExist(Document doc, String xpath) {
      try {
         NodeList nodes = evaluate(doc, xpath);
         // Only the first node is used, and getTextContent joins the text of all its descendants.
         return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
      } catch (XPathExpressionException e) {
         // A malformed expression is reported the same way as no match, by returning null.
         return null;
      }
   }

   /**
    * Parses XML without resolving external entities or DTDs.
    */
   public static Document readXmlFromInputStream(InputStream inputStream)
         throws SAXException, IOException, ParserConfigurationException {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // These features stop the parser from loading external entities and the external DTD;
      // setFeature throws ParserConfigurationException if the parser implementation does not
      // support one of them.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Entity references are kept as nodes instead of being replaced by their text.
      factory.setExpandEntityReferences(false);
      return factory.newDocumentBuilder().parse(inputStream);
   }

   private XmlDocUtils() {
   }
}
