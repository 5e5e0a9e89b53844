package com.vmware.vide.utils.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM parsing and writing. Subclasses (such as a schema reader) override the parseXml forms and
 * call the ones here to get the plain document.
 */
public class XMLParser {

   /**
    * Shared instance for callers that need no parser of their own.
    */
   public static XMLParser parser = new XMLParser();

   public XMLParser() {
   }

   /**
    * Parses the file; null when the file cannot be read.
    */
   public Document parseXml(File file) throws SAXException {
      if (file == null) {
         return null;
      }
      return parse(new InputSource(file.toURI().toString()));
   }

   /**
    * Parses the file of this name; null when it cannot be read.
    */
   public Document parseXml(String filename) throws SAXException {
      if (filename == null) {
         return null;
      }
      return parse(new InputSource(new File(filename).toURI().toString()));
   }

   /**
    * Parses a File, a file name or an InputStream through the matching form; null for others.
    */
   public Document parseXml(Object input) throws SAXException {
      if (input instanceof File) {
         return parseXml((File) input);
      }
      if (input instanceof String) {
         return parseXml((String) input);
      }
      if (input instanceof InputStream) {
         return parse(new InputSource((InputStream) input));
      }
      return null;
   }

   private Document parse(InputSource source) throws SAXException {
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setNamespaceAware(false);
         // a DOCTYPE may name a file that is no DTD (e.g. the schema); it is not read
         dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         DocumentBuilder db = dbf.newDocumentBuilder();
         return db.parse(source);
      } catch (ParserConfigurationException e) {
         throw new SAXException(e);
      } catch (IOException e) {
         System.err.println(e.getMessage());
         return null;
      }
   }

   /**
    * Writes the document to the file at path.
    */
   public void genXML(Document document, String path) {
      try (OutputStream out = new FileOutputStream(path)) {
         write(document, new StreamResult(out), true);
      } catch (Exception e) {
         throw new RuntimeException("Could not write XML to " + path, e);
      }
   }

   /**
    * The text of the node as XML. A document starts with the XML declaration (its encoding, else
    * UTF-8) and keeps its DOCTYPE.
    */
   public static String toString(Node node) {
      StringWriter sw = new StringWriter();
      try {
         if (node instanceof Document) {
            Document doc = (Document) node;
            String encoding = doc.getXmlEncoding() != null ? doc.getXmlEncoding() : "UTF-8";
            sw.write("<?xml version=\"" + doc.getXmlVersion() + "\" encoding=\"" + encoding + "\"?>\n");
         }
         write(node, new StreamResult(sw), false);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
      return sw.toString();
   }

   private static void write(Node node, StreamResult result, boolean declaration) throws Exception {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
      Document doc = node instanceof Document ? (Document) node : null;
      DocumentType doctype = doc == null ? null : doc.getDoctype();
      if (doctype != null) {
         if (doctype.getPublicId() != null) {
            t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
         }
         if (doctype.getSystemId() != null) {
            t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
         }
      }
      t.transform(new DOMSource(node), result);
   }

   /**
    * The value of the node's first child when that is text, else null (same as
    * {@link XMLUtil#getTextNodeValue(Node)}). Works for elements and attributes.
    */
   public static String getTextNodeValue(Node node) {
      return XMLUtil.getTextNodeValue(node);
   }

   /**
    * Appends &lt;name&gt;value&lt;/name&gt; to parent and returns the new element.
    */
   public static Element createTextElementAndValue(Document doc, Node parent, String name,
         String value) {
      Element element = doc.createElement(name);
      element.appendChild(doc.createTextNode(value));
      parent.appendChild(element);
      return element;
   }

   /**
    * Sets the text of node to value. With replaceAll every text child goes and one new text node
    * holds the value; otherwise the first text child gets the value. When the node has no text
    * child, one is added only if create is set.
    */
   public static void replaceNodeValue(Document doc, Node node, String value, boolean create,
         boolean replaceAll) {
      if (node == null) {
         return;
      }
      NodeList children = node.getChildNodes();
      Node text = null;
      for (int i = children.getLength() - 1; i >= 0; i--) {
         Node child = children.item(i);
         if (child.getNodeType() == Node.TEXT_NODE) {
            if (replaceAll) {
               node.removeChild(child);
            } else {
               text = child;
            }
         }
      }
      if (text != null) {
         text.setNodeValue(value);
      } else if (create || replaceAll) {
         node.appendChild(doc.createTextNode(value));
      }
   }
}
