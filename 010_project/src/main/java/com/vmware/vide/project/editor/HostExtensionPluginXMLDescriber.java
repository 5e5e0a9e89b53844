/*
 * Decides whether an XML stream or reader is a host extension plugin descriptor. The parent XML
 * describer checks the content first, and a line scan then checks that plugin, version and
 * namespaces elements appear in that order before the commands element. For byte streams, the
 * parent's detected charset and byte order mark are read back through reflection. Only UTF-8
 * content is accepted, though a UTF-16 byte order mark switches the decoding used for the scan.
 */
package com.vmware.vide.project.editor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.XMLContentDescriber;

public class HostExtensionPluginXMLDescriber extends XMLContentDescriber {
   public HostExtensionPluginXMLDescriber() {
      super();
   }

   @Override
   public int describe(InputStream input, IContentDescription description)
         throws IOException {
      // Invoke XMLContentDescriber.describe2(InputStream, IContentDescription,
      // Map) reflectively so that the charset and BOM it detects are
      // collected into the properties map.
      Map<String, Object> properties = new HashMap<String, Object>();
      String encoding;
      String bom;
      int result = 0;
      try {
         Class<?> clazz = XMLContentDescriber.class;
         // describe2 and the CHARSET and BOM fields are not public, so they are reached
         // reflectively. The two static fields hold the keys under which describe2 stores its
         // findings in the properties map.
         Method method = clazz.getDeclaredMethod("describe2",
               InputStream.class, IContentDescription.class, Map.class);
         method.setAccessible(true);
         result = (Integer) method.invoke(this, input, description, properties);

         Field field = clazz.getDeclaredField("CHARSET");
         field.setAccessible(true);
         encoding = (String) field.get(null);
         field = clazz.getDeclaredField("BOM");
         field.setAccessible(true);
         bom = (String) field.get(null);
      } catch (SecurityException e) {
         throw new IOException(e);
      } catch (NoSuchMethodException e) {
         throw new IOException(e);
      } catch (IllegalArgumentException e) {
         throw new IOException(e);
      } catch (IllegalAccessException e) {
         throw new IOException(e);
      } catch (InvocationTargetException e) {
         throw new IOException(e);
      } catch (NoSuchFieldException e) {
         throw new IOException(e);
      }
      if (result != IContentDescriber.VALID)
         return result;
      // A declared charset other than exactly "UTF-8" rejects the content, so a file declaring
      // "ISO-8859-1" returns INVALID.
      if (encoding != null && properties.containsKey(encoding) && !((String)properties.get(encoding)).equals("UTF-8"))
         return IContentDescriber.INVALID;
      // must not allow other encodings than UTF-8
      String encoding2 = "UTF-8";
      // With no byte order mark recorded, the scan decodes as UTF-8. A UTF-16BE or UTF-16LE mark
      // switches the decoder, and any other mark rejects the content.
      if (bom != null && properties.containsKey(bom)) {
         byte[] bomArr = (byte[])properties.get(bom);
         if (Arrays.equals(bomArr, IContentDescription.BOM_UTF_16BE))
            encoding2 = "UTF-16BE";
         else if (Arrays.equals(bomArr, IContentDescription.BOM_UTF_16LE))
            encoding2 = "UTF-16LE";
         else if (Arrays.equals(bomArr, IContentDescription.BOM_UTF_8)) 
            encoding2 = "UTF-8";
         else 
            return IContentDescriber.INVALID;
      }
      BufferedReader bufReader = new BufferedReader(new InputStreamReader(input, encoding2));
      return checkElements(bufReader);
   }

   @Override
   public int describe(Reader input, IContentDescription description)
         throws IOException {
      // The reader is already decoded, so only the parent's XML check runs before the line scan.
      int result = super.describe(input, description);
      if (result != IContentDescriber.VALID)
         return result;
      BufferedReader bufReader = new BufferedReader(input);
      return checkElements(bufReader);
   }

   /**
    * Returns VALID only if plugin, version and namespaces are all seen, in that order, before a
    * line containing the commands tag. End of input, any element out of order or repeated, or
    * namespaces missing from the first 50 lines gives INVALID.
    */
   private int checkElements(BufferedReader bufferedReader) throws IOException {
      String line;
      boolean foundPlugin = false;
      boolean foundVersion = false;
      boolean foundNamespaces = false;
      int limitLine = 50;
      
      while (true) {
         line = bufferedReader.readLine();
         if (line == null)
            return INVALID;

         if(limitLine > 0) {
            limitLine --;
         } else {
            if(!foundNamespaces)
               return INVALID;
         }         
         
         // Each tag is checked independently on the same line, so one line holding both the plugin
         // and version tags passes both checks in order.
         if (line.contains("<plugin ") || line.contains("<plugin>")) {
            if (foundPlugin || foundVersion || foundNamespaces) {
               return INVALID;
            }
            foundPlugin = true;
         }
      
         if (line.contains("<version>")) {
            if (!foundPlugin || foundVersion || foundNamespaces) {
               return INVALID;
            }
            foundVersion = true;
         }
      
         if (line.contains("<namespaces>")) {
            if (!foundPlugin || !foundVersion || foundNamespaces) {
               return INVALID;
            }
            foundNamespaces = true;
         }
         
         // The scan stops at the commands tag, which limits how much of the file is read. The
         // final check still rejects content where the commands tag comes before namespaces.
         if (line.contains("<commands>")) {
            break;
         }
      }
      if (foundPlugin && foundVersion && foundNamespaces) {
         return VALID;
      }
      return INVALID;
   }
}
