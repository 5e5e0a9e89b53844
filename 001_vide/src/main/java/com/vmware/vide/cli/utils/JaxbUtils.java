package com.vmware.vide.cli.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Utility class for XML/JAXB operations.
 */
public class JaxbUtils {

   public static final String NULL_OBJECT_EXCEPTION_MSG = "JAXB Parser returned null object";

   /**
    * Unmarshals the given XML file using JAXB.
    * 
    * @param file the XML file to be unmarshalled.
    * @param contextPath Path (package name) containing JAXB objects needed
    *           to parse xml files for Context.
    * @return The unmarshalled Context object.
    * @throws JAXBException
    * @throws UnmarshalException
    * @throws ClassCastException
    */
   @SuppressWarnings("unchecked")
   public static <T> T toObject(File file, String contextPath) throws JAXBException, 
   UnmarshalException, ClassCastException {
      // A missing file is reported as JAXBException, not as a parser I/O error.
      if (!file.exists()) {
         throw new JAXBException("XML file '" + file.getPath() + "' does not exist");
      }

      // Parse the XML file
      JAXBContext jaxbCtx = JAXBContext.newInstance(contextPath);
      Unmarshaller unmarshaller = jaxbCtx.createUnmarshaller();

      Object object = null;
      // Parses through the restricted SAX source built below, not directly from the file.
      Object result = unmarshaller.unmarshal(createSecureSource(file));

      // Unwrap JAXB Element
      if (result instanceof JAXBElement<?>) {
         // Roots without @XmlRootElement come back wrapped in JAXBElement; the wrapped value is
         // returned.
         object = ((JAXBElement<?>) result).getValue();
      } else {
         object = result;
      }

      // A null value is turned into an exception, so callers never receive null.
      if (object == null) {
         throw new JAXBException(NULL_OBJECT_EXCEPTION_MSG);
      }

      // Unchecked cast: a type mismatch surfaces as ClassCastException at the caller's assignment,
      // not here.
      return (T) object;
   }

   /**
    * Unmarshals the given XML file using JAXB.
    * 
    * @param file the XML file to be unmarshalled.
    * @param classes A list of classes to be added to the custom context used for this parse
    * @return The unmarshalled XML object.
    * @throws JAXBException
    * @throws UnmarshalException
    * @throws ClassCastException
    */
   @SuppressWarnings({"unchecked", "rawtypes"})
   public static <T> T toObject(File file, Class... classes) throws JAXBException, 
   UnmarshalException, ClassCastException {
      if (!file.exists()) {
         throw new JAXBException("XML file '" + file.getPath() + "' does not exist");
      }

      // Parse the XML file
      JAXBContext jaxbCtx = JAXBContext.newInstance(classes, 
                                                    Collections.emptyMap());
      Unmarshaller unmarshaller = jaxbCtx.createUnmarshaller();

      Object object = null;
      // Same restricted parsing as the context-path overload.
      Object result = unmarshaller.unmarshal(createSecureSource(file));

      // Unwrap JAXB Element
      if (result instanceof JAXBElement<?>) {
         // Unwraps JAXBElement results the same way as the context-path overload.
         object = ((JAXBElement<?>) result).getValue();
      } else {
         object = result;
      }

      // A null value is turned into an exception here as well.
      if (object == null) {
         throw new JAXBException(NULL_OBJECT_EXCEPTION_MSG);
      }

      return (T) object;
   }

   /**
    * Creates a source for the given file whose parser resolves no external entities or DTDs.
    */
   private static SAXSource createSecureSource(File file) throws JAXBException {
      try {
         SAXParserFactory factory = SAXParserFactory.newInstance();
         // JAXB maps elements by namespace, so the parser must be namespace-aware.
         factory.setNamespaceAware(true);
         // Turns off external general entities, external parameter entities and external DTD
         // loading. The third is a Xerces feature name; a parser that rejects any of them ends in
         // JAXBException.
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         XMLReader reader = factory.newSAXParser().getXMLReader();
         // The file URI is the system id from which the parser opens and reads the file.
         return new SAXSource(reader, new InputSource(file.toURI().toString()));
      } catch (ParserConfigurationException | SAXException e) {
         throw new JAXBException(e);
      }
   }

   /**
    * Outputs a pretty indented XML file.
    *
    * @param cls           The class of the xml element associated with the context.
    * @param outFileName   The file the generated xml file.
    * @param xmlObj        The xml object to be marshalled into XML
    * @param formatted     Output the XML for human consumption as
    *                      indented otherwise output as single string.
    * @throws Exception    If there was an exception generating the XML file for the object.
    */
   public static <T> void toPrettyXml(Class<T> cls, File outFileName, Object xmlObj, boolean formatted)
         throws Exception {
      toPrettyXml(cls, outFileName, xmlObj, formatted, false);
   }

   /**
    * Outputs a pretty indented XML file.
    *
    * @param cls             The class of the xml element associated with the context.
    * @param xmlObj          The xml object to be marshalled into XML
    * @param formatted       Output the XML for human consumption as
    *                        indented otherwise output as single string.
    * @param sequentialWrite Output is sequential write (e.g. print
    *                        multiple rows rather than just one).
    * @throws Exception      If there was an exception generating the XML file for the object.
    */
   public static <T> void toPrettyXml(Class<T> cls, File outFileName, Object xmlObj, boolean formatted, boolean sequentialWrite)
         throws Exception {
      // true appends to an existing file; false truncates it.
      try (FileOutputStream fileOut = new FileOutputStream(outFileName, sequentialWrite)) {
         toPrettyXml(cls, fileOut, xmlObj, formatted);
      }
   }

   /**
    *  Outputs a pretty indented XML <code>String</code>.<br>
    * <br>
    * 
    * @param cls           The class of the xml element associated with the context.
    * @param xmlObj        The xml object to be marshalled into XML
    * @param formatted     Output the XML for human consumption as
    *                      indented otherwise output as single string.
    *
    * @return              String representation of the XML object.
    * @throws Exception    If there was an exception generating the XML file for the object.
    */
   public static <T> String toPrettyXml(Class<T> cls, Object xmlObj, boolean formatted) 
                                        throws Exception {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      toPrettyXml(cls, output, xmlObj, formatted);
      // Decodes with the platform default charset.
      return new String(output.toByteArray());

   }

   /**
    * Outputs a pretty indented XML <code>OutputStream</code>.
    * 
    * @param cls           The class of the xml element associated with the context.
    * @param outputStream  The output stream where the data is written.
    * @param xmlObj        The xml object to be marshalled into XML
    * @param formatted     Output the XML for human consumption as
    *                      indented otherwise output as single string.
    * @throws Exception    If there was an exception generating the XML file for the object.
    */
   public static <T> void toPrettyXml(Class<T> cls, OutputStream outputStream, Object xmlObj, boolean formatted)
         throws Exception {
      // Builds a new context from cls for every call.
      JAXBContext context = JAXBContext.newInstance(cls);
      Marshaller marshaller = context.createMarshaller();

      ByteArrayOutputStream unformattedStream = new ByteArrayOutputStream();
      // Marshals into memory first so the result can be reformatted. The whole document is held in
      // memory.
      marshaller.marshal(xmlObj, unformattedStream);
      ByteArrayInputStream input = new ByteArrayInputStream(unformattedStream.toByteArray());

      XmlPrettyPrinter.formatXml(input, outputStream, formatted);
      // Flushes but does not close; the caller owns the stream.
      outputStream.flush();

   }

   /**
    * Block default constructor.
    */
   private JaxbUtils() {
   }

}
