package com.vmware.vide.cli.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Transforms XML documents into human readable fromats.
 */
public class XmlPrettyPrinter {

   /**
    * Copies an XML file to the output stream as pretty printed,
    * i.e. with indentations and line feeds.
    *
    * @param in Input stream to read unformatted XML from.
    * @param out Output stream to generate the formatted result into.
    * @param withXMLDecl whether the XML declaration is written.
    *
    * @throws Exception
    */
   public static void formatXml(InputStream in, OutputStream out, boolean withXMLDecl) throws Exception {
      // A transformer without a stylesheet copies its input unchanged, so only the output
      // properties below shape the result.
      Transformer serializer = SAXTransformerFactory.newInstance().newTransformer();
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");
      if (!withXMLDecl) {
         serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      }
      // A namespaced key is ignored by transformers that do not know it rather than throwing.
      // INDENT alone leaves the indentation width to the implementation.
      serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

      //parser that resolves no external entities or DTDs
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      parserFactory.setNamespaceAware(true);
      // setFeature throws if the parser lacks a feature, so the method fails rather than parsing
      // with external loading on.
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      XMLReader reader = parserFactory.newSAXParser().getXMLReader();

      // Passing the configured reader makes the transformer parse with it instead of a default
      // reader.
      SAXSource xmlSource = new SAXSource(reader, new InputSource(in));
      StreamResult res = new StreamResult(out);
      serializer.transform(xmlSource, res);
   }

   /**
    * @param xml
    * @param withXMLDecl
    *
    * @throws Exception
    */
   public static String formatXml(String xml, boolean withXMLDecl) throws Exception {
      // getBytes here and new String below both use UTF-8, the transformer's output encoding.
      InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      formatXml(is, os, withXMLDecl);

      return new String(os.toByteArray(), "UTF-8");
   }

   /**
    * Pretty prints the given XML document into a file-buffer.
    * The file is created automatically in case it is not present before the call.
    *
    * This is <b>not</b> an in-place editing: the document file will remain
    * unchanged.
    *
    * @param xmlDoc
    * @param formattedXMLFile
    */
   public static void formatXml(File xmlDoc, File formattedXMLFile, boolean withXMLDecl) throws Exception {
      InputStream in = null;
      OutputStream out = null;
      try {
         in = new FileInputStream(xmlDoc);
         // The target is created or truncated here, before parsing, so a failed transform leaves
         // it empty or partial.
         out = new FileOutputStream(formattedXMLFile);
         formatXml(in, out, withXMLDecl);
      } finally {
         if (in != null) {
            in.close();
         }
         if (out != null) {
            out.close();
         }
      }
   }

   /**
    * Pretty prints the given XML document (provided as a String) into a file-buffer. The file is
    * created automatically in case it is not present before the call.
    *
    * This is <b>not</b> an in-place editing: the document file will remain unchanged.
    *
    * @param formattedXMLFile
    * @param withXMLDecl
    *
    * @throws Exception
    */
   public static void formatXml(String xmlDoc, File formattedXMLFile, boolean withXMLDecl) throws Exception {
      InputStream in = null;
      OutputStream out = null;
      try {
         in = new ByteArrayInputStream(xmlDoc.getBytes("UTF-8"));
         out = new FileOutputStream(formattedXMLFile);
         formatXml(in, out, withXMLDecl);
      } finally {
         // Only the file stream is closed; closing a ByteArrayInputStream has no effect.
         if (out != null) {
            out.close();
         }
      }
   }

   private XmlPrettyPrinter() {
   }
}
