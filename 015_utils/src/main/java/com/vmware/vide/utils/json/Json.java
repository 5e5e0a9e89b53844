package com.vmware.vide.utils.json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements methods to parse JSON response messages and returns JSON data.
 */
public class Json {
   private static final String ERR_EOL_BEFORE_DATA = "Got a EOL before starting data.";
   private static final String ERR_UNEXPECTED_TOKEN_IN =
         "Unexpected token [%s] in the [%s].";
   private static final String ERR_MISSING_NAME_SEP =
         "Missing name separator after [%s] in JSON object";
   private static final String ERR_EXTRA_SEP_IN_OBJ =
         "Extra value separator after the value of the name [%s] in the JSON object "
               + "before closing right curly bracket.";
   private static final String ERR_EXTRA_SEP_IN_ARRAY =
         "Extra value separator in the JSON array before closing right square bracket.";

   /**
    * The charset names are Java names, passed both to Charset.isSupported and to the Scanner.
    */
   enum JSONEncode {
      UTF32BE("UTF-32BE"), UTF32LE("UTF-32LE"), UTF16BE("UTF-16BE"), UTF16LE(
            "UTF-16LE"), UTF8("UTF-8");

      String charset;

      JSONEncode(String charset) {
         this.charset = charset;
      }

      /**
       * Gets charset name.
       * 
       * @return charset name
       */
      String getCharsetName() {
         return charset;
      }
   }

   /**
    * Parses JSON formated response messages. Acceptable character encodings
    * include UTF-8, UTF-16, and UTF-32.
    * @param is The input stream holding the JSON data
    * @return A generic object that stores the information of the parsed JSON
    *         string.
    * @throws IOException
    * @throws ParserException
    */
   public static Object parse(InputStream is) throws IOException, ParserException {
      // Detects character encode.
      if (is.markSupported() == false) {
         // mark and reset are required because detectEncode reads the first bytes and must rewind
         // so the Scanner sees them again.
         throw new IOException(
               "Mark operation is not supported on the specified input stream.");

      }

      JSONEncode encode = detectEncode(is);
      // Checks supported charset.
      if (Charset.isSupported(encode.getCharsetName()) == false) {
         StringBuilder sb = new StringBuilder();
         sb.append("Unsupported charset [");
         sb.append(encode.getCharsetName());
         sb.append("] on the specified input stream.");
         throw new IOException(sb.toString());
      }

      // Creates Scanner for the JSON data
      Scanner scanner = new Scanner(is, encode.getCharsetName());

      Object object = null;

      Token t;
      boolean stay = true;

      // Skips everything up to the first '{' or '[', parses that one value and stops, leaving any
      // trailing data unread. Bare scalars are skipped, and null is returned when the stream ends
      // first.
      while (stay) {
         t = scanner.getNextToken();
         if (t == Token.EOS) {
            stay = false;
         } else if (t == Token.WHITE_SPACE) {
            // ignore
         } else if (t == Token.BEGIN_OBJECT) {
            object = getObject(scanner);
            break;
         } else if (t == Token.BEGIN_ARRAY) {
            object = getArray(scanner);
            break;
         } else {
            // other tokens are skipped
         }
      }

      return object;
   }

   /**
    * Parses the JSON object.
    * 
    * @param scanner
    *           A scanner that handles InputStream
    * @return The java object of a map or a map object.
    * @throws ParserException
    * @throws IOException
    */
   private static Object getObject(Scanner scanner) throws ParserException, IOException {
      // In a HashMap, member order is lost and a repeated name keeps its last value.
      Map<String, Object> object = new HashMap<String, Object>();

      Token t;
      String name = null;
      // Set after a comma, so '}' right after a comma is rejected while an empty "{}" is accepted.
      boolean nextMember = false;

      // parses the tokens of JSON object
      while (true) {

         // parses the next name of JSON object
         t = scanner.getNextToken();
         while (t == Token.WHITE_SPACE) {
            t = scanner.getNextToken();
         }
         if (t == Token.END_OBJECT) {
            // Handles the case for an empty JSON object, and reports
            // a value separator that is not followed by a member.
            if (nextMember) {
               throw new ParserException(
                     String.format(ERR_EXTRA_SEP_IN_OBJ, name));
            }
            break;
         }
         if (t != Token.STRING) {
            throw new ParserException(String.format(ERR_UNEXPECTED_TOKEN_IN,
                  t.getName(), "JSON object"));
         }
         // The string lives in the shared STRING constant, so it must be copied out before the
         // next getNextToken call overwrites it.
         name = (String) Token.STRING.getValue();

         // parses the nameSep token after the name of JSON object
         t = scanner.getNextToken();
         while (t == Token.WHITE_SPACE) {
            t = scanner.getNextToken();
         }
         if (t != Token.NAME_SEPARATOR) {
            throw new ParserException(String.format(ERR_MISSING_NAME_SEP, name));
         }

         // parses the value token for the name of JSON object
         t = scanner.getNextToken();
         while (t == Token.WHITE_SPACE) {
            t = scanner.getNextToken();
         }
         // Covers strings, numbers, true, false and null; a JSON null is stored as a Java null
         // value.
         if (t.isValue()) {
            object.put(name, t.getValue());
         } else if (t == Token.BEGIN_OBJECT) {
            object.put(name, getObject(scanner));
         } else if (t == Token.BEGIN_ARRAY) {
            object.put(name, getArray(scanner));
         } else {
            String msg =
                  String.format("Bad token [%s] as value of the name [%s]"
                        + " in the JSON object.", t.getName(), name);
            throw new ParserException(msg);
         }

         // parses token after a value of JSON object
         t = scanner.getNextToken();
         while (t == Token.WHITE_SPACE) {
            t = scanner.getNextToken();
         }

         // After a comma the loop returns to the top, where a name string is required.
         if (t == Token.VALUE_SEPARATOR) {
            // prepares to parse the next name
            nextMember = true;
            // Note: the next name must be parsed
         } else if (t == Token.END_OBJECT) {
            // it is the end of the JSON object
            break;
         } else {
            // unknown token

            String msg =
                  String.format("Bad token [%s] after the value of the name [%s] "
                        + "in the JSON object.", t.getName(), name);
            throw new ParserException(msg);
         }
      }

      return object;
   }

   /**
    * Parses the JSON array.
    * 
    * @param scanner
    *           A scanner that handles InputStream
    * @return The array object which contains java objects or maps.
    * @throws ParserException
    * @throws IOException
    */
   private static Object getArray(Scanner scanner) throws ParserException, IOException {
      List<Object> array = new ArrayList<Object>();

      Token t;
      // Set after a comma, so ']' right after a comma is rejected while an empty "[]" is accepted.
      boolean nextValue = false;
      // parses the tokens of JSON array
      while (true) {
         // parses an value token of the JSON array
         t = scanner.getNextToken();
         while (t == Token.WHITE_SPACE) {
            t = scanner.getNextToken();
         }
         if (t == Token.END_ARRAY) {
            // it is an empty array, or a spare valueSeparator right before ]
            if (nextValue) {
               throw new ParserException(ERR_EXTRA_SEP_IN_ARRAY);
            }
            break;
         } else if (t.isValue()) {
            array.add(t.getValue());
         } else if (t == Token.BEGIN_OBJECT) {
            array.add(getObject(scanner));
         } else if (t == Token.BEGIN_ARRAY) {
            array.add(getArray(scanner));
         } else {
            throw new ParserException(String.format(ERR_UNEXPECTED_TOKEN_IN, t.getName(),
                  "JSON array"));
         }

         // parses a token followed an value in the JSON array
         t = scanner.getNextToken();
         while (t == Token.WHITE_SPACE) {
            t = scanner.getNextToken();
         }
         if (t == Token.VALUE_SEPARATOR) {
            // preparing for parsing the next value
            nextValue = true;
         } else if (t == Token.END_ARRAY) {
            // it is the end of the JSON array.
            break;
         } else {
            // it is bad.
            throw new ParserException(String.format(ERR_UNEXPECTED_TOKEN_IN, t.getName(),
                  "JSON array"));
         }
      }

      return array;
   }

   /**
    * Detects character encode.<br>
    * Since the first two characters of a JSON text will always be ASCII
    * characters, the pattern of nulls in the first octets determines which UTF
    * encoding is used.
    * 
    * @param is
    *           The input stream holding the JSON data
    * @return The encoding of UTF-32BE, UTF-32LE, UTF-16BE, UTF-16LE, or UTF-8.
    * @throws IOException
    */
   private static JSONEncode detectEncode(InputStream is) throws IOException {
      // store the encoding marker.
      is.mark(3);
      // Reads at most three bytes, within the mark limit of 3. The nulls give the encoding: 00 00
      // is UTF-32BE, 00 xx is UTF-16BE, xx 00 00 is UTF-32LE, xx 00 yy is UTF-16LE, and anything
      // else is UTF-8. For example, "{}" in UTF-16LE is 7B 00 7D 00, which gives UTF-16LE. Input
      // shorter than two bytes throws.
      try {
         // detects whether encoding is UTF-32BE
         int b0 = is.read();
         if(b0 >= 0) {
            if (b0 == 0) {
               int b1 = is.read();
               if(b1 >= 0) {
                  if (b1 == 0) {
                     return JSONEncode.UTF32BE;
                  }
                  return JSONEncode.UTF16BE;
               } else {
                  throw new IOException(ERR_EOL_BEFORE_DATA);
               }
            }
         } else {
            throw new IOException(ERR_EOL_BEFORE_DATA);
         }

         int b1 = is.read();
         if(b1 >= 0) {
            if (b1 == 0) {
               int b2 = is.read();
               if(b2 >= 0) {
                  if (b2 == 0) {
                     return JSONEncode.UTF32LE;
                  }
                  return JSONEncode.UTF16LE;
               } else {
                  throw new IOException(ERR_EOL_BEFORE_DATA);
               }
            }
            return JSONEncode.UTF8;
         } else {
            throw new IOException(ERR_EOL_BEFORE_DATA);
         }
      } finally {
         // Reset runs on every return and every exception, so the stream is always rewound to its
         // first byte.
         is.reset();
      }
   }
}
