package com.vmware.vide.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * JAXB output for the plug-ins; it writes the same XML as the command line's JaxbUtils.
 */
public class JaxbUtils {

   /**
    * Marshals xmlObj into the file, pretty printed; sequentialWrite appends to the file instead
    * of replacing it.
    */
   public static <T> void toJaxbFormattedXml(Class<T> cls, File outFileName, Object xmlObj,
         boolean formatted, boolean sequentialWrite) throws Exception {
      try (FileOutputStream fileOut = new FileOutputStream(outFileName, sequentialWrite)) {
         toPrettyXml(cls, fileOut, xmlObj, formatted);
      }
   }

   /**
    * Marshals xmlObj to a pretty printed string.
    */
   public static <T> String toPrettyXml(Class<T> cls, Object xmlObj, boolean formatted)
         throws Exception {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      toPrettyXml(cls, output, xmlObj, formatted);
      return new String(output.toByteArray());
   }

   /**
    * Marshals xmlObj to the stream, pretty printed by {@link XmlPrettyPrinter}; formatted is
    * passed on as its includeXmlDeclaration. The stream is flushed, not closed.
    */
   public static <T> void toPrettyXml(Class<T> cls, OutputStream outputStream, Object xmlObj,
         boolean formatted) throws Exception {
      JAXBContext context = newContext(cls);
      Marshaller marshaller = context.createMarshaller();
      ByteArrayOutputStream unformattedStream = new ByteArrayOutputStream();
      marshaller.marshal(xmlObj, unformattedStream);
      ByteArrayInputStream input = new ByteArrayInputStream(unformattedStream.toByteArray());
      XmlPrettyPrinter.formatXml(input, outputStream, formatted);
      outputStream.flush();
   }

   /**
    * The JAXB API finds its implementation through the thread's context class loader; inside
    * the OSGi framework this bundle's loader is the one that sees it (META-INF/services).
    */
   private static JAXBContext newContext(Class<?> cls) throws JAXBException {
      Thread thread = Thread.currentThread();
      ClassLoader old = thread.getContextClassLoader();
      thread.setContextClassLoader(JaxbUtils.class.getClassLoader());
      try {
         return JAXBContext.newInstance(cls);
      } finally {
         thread.setContextClassLoader(old);
      }
   }

   private JaxbUtils() {
   }
}
