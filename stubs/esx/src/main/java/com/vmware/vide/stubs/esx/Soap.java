/* Stand-in for an ESXi / vCenter vSphere API (vim25 SOAP) endpoint: a plain server for the calls the project makes through yavijava. */
package com.vmware.vide.stubs.esx;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ws.Argument;
import com.vmware.vim25.ws.SoapConsts;
import com.vmware.vim25.ws.WSClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.doublecloud.ws.util.TypeUtil;

/** vim25 SOAP encoding: writes data objects as the vim25 schema lays them out, and reads request arguments. */
final class Soap {
   static final String NS = " xmlns=\"urn:vim25\"";

   private Soap() {
   }

   static String envelope(String body) {
      return SoapConsts.SOAP_HEADER + body + SoapConsts.SOAP_END;
   }

   /** The body of a method's answer; value null gives an empty answer. */
   static String response(String method, Object value, Class<?> declared) {
      StringBuilder sb = new StringBuilder("<").append(method).append("Response").append(NS).append('>');
      write(sb, "returnval", declared, value);
      return sb.append("</").append(method).append("Response>").toString();
   }

   static String fault(Object fault, String message) {
      StringBuilder sb = new StringBuilder("<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>");
      sb.append(escape(message)).append("</faultstring><detail>");
      write(sb, fault.getClass().getSimpleName() + "Fault", Object.class, fault);
      return sb.append("</detail></soapenv:Fault>").toString();
   }

   static String escape(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   /** The ArrayOfX holder the schema uses for an X[] in an xsd:anyType slot. */
   static Object wrapArray(Object array) {
      Class<?> component = array.getClass().getComponentType();
      String simple = component == String.class ? "String" : component.getSimpleName();
      try {
         Class<?> holder = Class.forName("com.vmware.vim25.ArrayOf" + Character.toUpperCase(simple.charAt(0)) + simple.substring(1));
         Object o = holder.getDeclaredConstructor().newInstance();
         holder.getFields()[0].set(o, array);
         return o;
      } catch (Exception e) {
         throw new IllegalArgumentException("No ArrayOf holder for " + simple, e);
      }
   }

   static void write(StringBuilder sb, String tag, Class<?> declared, Object value) {
      if (value == null) {
         return;
      }
      Class<?> c = value.getClass();
      if (c.isArray()) {
         if (declared == Object.class) {
            write(sb, tag, declared, wrapArray(value));
            return;
         }
         Class<?> component = declared.isArray() ? declared.getComponentType() : Object.class;
         for (int i = 0; i < Array.getLength(value); i++) {
            write(sb, tag, component, Array.get(value, i));
         }
      } else if (value instanceof ManagedObjectReference) {
         ManagedObjectReference mor = (ManagedObjectReference) value;
         sb.append('<').append(tag);
         if (declared != ManagedObjectReference.class) {
            sb.append(" xsi:type=\"ManagedObjectReference\"");
         }
         sb.append(" type=\"").append(mor.getType()).append("\">").append(escape(mor.getVal())).append("</").append(tag).append('>');
      } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
         sb.append('<').append(tag);
         if (declared == Object.class) {
            sb.append(" xsi:type=\"").append(TypeUtil.getXSIType(value)).append('"');
         }
         sb.append('>').append(escape(value.toString())).append("</").append(tag).append('>');
      } else if (c.isEnum()) {
         sb.append('<').append(tag);
         if (declared != c) {
            sb.append(" xsi:type=\"").append(c.getSimpleName()).append('"');
         }
         sb.append('>').append(((Enum<?>) value).name()).append("</").append(tag).append('>');
      } else if (value instanceof Calendar) {
         sb.append('<').append(tag).append(" xsi:type=\"xsd:dateTime\">")
           .append(DatatypeConverter.printDateTime((Calendar) value)).append("</").append(tag).append('>');
      } else {
         sb.append('<').append(tag);
         if (declared != c) {
            sb.append(" xsi:type=\"").append(c.getSimpleName()).append('"');
         }
         sb.append('>');
         for (Field f : fields(c)) {
            try {
               write(sb, f.getName().startsWith("_") ? f.getName().substring(1) : f.getName(), f.getType(), f.get(value));
            } catch (IllegalAccessException e) {
               throw new IllegalStateException(e);
            }
         }
         sb.append("</").append(tag).append('>');
      }
   }

   /** The public instance fields of the vim25 classes of a hierarchy, the topmost class first. */
   private static List<Field> fields(Class<?> c) {
      List<Field> result = new ArrayList<Field>();
      if (c.getSuperclass() != null && c.getSuperclass().getName().startsWith("com.vmware.vim25.")) {
         result.addAll(fields(c.getSuperclass()));
      }
      for (Field f : c.getDeclaredFields()) {
         int m = f.getModifiers();
         if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isTransient(m)) {
            result.add(f);
         }
      }
      return result;
   }

   /**
    * Reads request argument elements (their XML text) as the given vim25 type, e.g.
    * "PropertyFilterSpec[]", with the library's own decoder.
    */
   static Object read(String argumentsXml, String type) throws Exception {
      if (argumentsXml == null || argumentsXml.isEmpty()) {
         return null;
      }
      final String doc = envelope("<R" + NS + ">" + argumentsXml + "</R>");
      // Overriding post hands the prepared envelope to invoke as if it were the server's reply, so
      // nothing is sent to the URL above and the library's own response parsing does the decoding.
      WSClient decoder = new WSClient("http://localhost/sdk", true) {
         @Override
         protected InputStream post(String soapMsg) {
            return new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8));
         }
      };
      return decoder.invoke("R", new Argument[0], type);
   }
}
