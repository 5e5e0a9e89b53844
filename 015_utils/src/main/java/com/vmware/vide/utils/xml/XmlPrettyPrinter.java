package com.vmware.vide.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 
 * XML Utility class with utility methods to format unformatted XML data
 */
public class XmlPrettyPrinter {
   /**
    * Format an XML that is coming as a stream
    * 
    * @param inputStream
    * @param outputStream
    * @param includeXmlDeclaration
    * @throws Exception
    */
   public static void formatXml(InputStream inputStream,
         OutputStream outputStream, boolean includeXmlDeclaration)
         throws Exception {
      Transformer serializer = SAXTransformerFactory.newInstance()
            .newTransformer();
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");
      if (!includeXmlDeclaration) {
         serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      }
      // This is a Xalan output property, which the JDK's built-in transformer honours; it sets two
      // spaces per indent level.
      serializer
            .setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      // Parse without resolving external entities
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      parserFactory.setNamespaceAware(true);
      // Together with the next line, this stops external general and parameter entities from being
      // read from outside the input. setFeature throws if the parser does not support a feature.
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      XMLReader reader = parserFactory.newSAXParser().getXMLReader();
      // Passing our own reader makes the transformer parse with the features set above instead of
      // its default reader.
      Source xmlSource = new SAXSource(reader, new InputSource(inputStream));
      StreamResult res = new StreamResult(outputStream);
      // Neither stream is closed here; the caller owns both.
      serializer.transform(xmlSource, res);
   }

   /**
    * Format an XML that is coming in as a String
    * 
    * @param xml
    * @param includeXmlDeclaration
    * @return the formatted XML
    * @throws Exception
    */
   public static String formatXml(String xml, boolean includeXmlDeclaration)
         throws Exception {
      // Write data to be formatted into a stream
      InputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));

      // Allocate a stream to receive formatted data
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

      // Format the data
      formatXml(inputStream, outputStream, includeXmlDeclaration);

      // Get the formatted data out of the stream.
      return new String(outputStream.toByteArray(), "UTF-8");
   }

   /**
    * Format an XML that is coming in as a File
    * 
    * @param inputXmlFile
    * @param outputXmlFile
    * @param includeXmlDeclaration
    * @throws Exception
    */
   public static void formatXml(File inputXmlFile, File outputXmlFile,
         boolean includeXmlDeclaration) throws Exception {
      InputStream inputStream = null;
      OutputStream outputStream = null;
      try {
         inputStream = new FileInputStream(inputXmlFile);
         outputStream = new FileOutputStream(outputXmlFile);
         formatXml(inputStream, outputStream, includeXmlDeclaration);
      } finally {
         // The output is closed first so that written bytes are flushed even if closing the input
         // fails.
         if (outputStream != null) {
            outputStream.close();
         }
         if (inputStream != null) {
            inputStream.close();
         }
      }
   }

   /**
    * Format an XML that is coming in as a Stringified Input XML file
    * 
    * @param xmlFileAsString
    * @param outputXmlFile
    * @param includeXmlDeclaration
    * @throws Exception
    */
   public static void formatXml(String xmlFileAsString, File outputXmlFile,
         boolean includeXmlDeclaration) throws Exception {
      InputStream inputStream = null;
      OutputStream outputStream = null;
      try {
         // Encoded as UTF-8, which the parser assumes when the text has no XML declaration.
         inputStream = new ByteArrayInputStream(xmlFileAsString.getBytes("UTF-8"));
         outputStream = new FileOutputStream(outputXmlFile);
         formatXml(inputStream, outputStream, includeXmlDeclaration);
      } finally {
         // Only the output needs closing, because closing a ByteArrayInputStream has no effect.
         if (outputStream != null) {
            outputStream.close();
         }
      }
   }

   /**
    * Holds only static methods and is never instantiated.
    */
   private XmlPrettyPrinter() {

   }

}
