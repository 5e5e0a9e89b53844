package com.vmware.vide.utils.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * This class parses a stream and extracts a JSON token.
 */
public class Scanner {

   static final String ERR_UNEXPECTED_CHAR = "Unexpected char [%s].";
   static final String ERR_DIGIT_MISSING_IN_EXP =
         "A digit missing in the exponent part.";
   static final String ERR_UNEXPECTED_IN_STRING = "Unexpected char [%s] in a string.";
   static final String ERR_UNEXPECTED_IN_NUMBER = "Unexpected char [%s] in a number.";

   /**
    * Single-character lookahead uses br.mark(1) followed by reset, which BufferedReader supports.
    */
   BufferedReader br;
   /**
    * Holds the last read result, which is -1 at end of stream. Error messages format it with %s as
    * an int, so 'x' shows as 120.
    */
   int lastChar;

   /**
    * Constructs the context.
    * 
    * @param is
    *           Input Stream.
    * @param charset
    *           Character set.
    * @throws UnsupportedEncodingException
    */
   Scanner(InputStream is, String charset) throws UnsupportedEncodingException {
      br = new BufferedReader(new InputStreamReader(is, charset));
   }

   /**
    * Scans next token in the input stream br.
    * 
    * @return The scanned token.
    * @throws IOException
    * @throws ScannerException
    */
   Token getNextToken() throws IOException, ScannerException {
      // Each helper leaves the stream at the first character after the token it read, so the next
      // call starts there.
      int cc;

      // reads the next character
      cc = getChar();

      if (cc == '{') {
         // returns begin object
         return Token.BEGIN_OBJECT;
      } else if (cc == '}') {
         // returns end object
         return Token.END_OBJECT;
      } else if (cc == '[') {
         // returns begin array
         return Token.BEGIN_ARRAY;
      } else if (cc == ']') {
         // returns end array
         return Token.END_ARRAY;
      } else if (cc == ':') {
         // returns a name separator
         return Token.NAME_SEPARATOR;
      } else if (cc == ',') {
         // returns a value separator
         return Token.VALUE_SEPARATOR;
      } else if (isWhiteSpace(cc)) {
         // read all white spaces
         StringBuilder sb = new StringBuilder();
         sb.append((char) cc);
         // Stops before the first non-space character, which is then returned by the next call.
         readWhiteSpaces(sb);
         // returns a white space
         return Token.WHITE_SPACE;
      } else if (cc == '-' || isDigit(cc)) {
         boolean minus = false;
         StringBuilder sbInt = new StringBuilder();
         StringBuilder sbFrac = new StringBuilder();
         StringBuilder sbExp = new StringBuilder();

         // Integer part is '0' or a nonzero digit followed by more digits, so "01" scans as 0 and
         // then a separate number 1.
         if (cc == '-') {
            // It is a '-', numberToken.str only stored digits.
            minus = true;
            cc = getChar();

            // A '-' followed by a non-digit, or by end of input, throws.
            if (cc == '0') {
               // It is the integer zero.
               sbInt.append('0');
            } else if (cc >= '1' && cc <= '9') {
               // It is the int 1-9.
               sbInt.append((char) cc);
               readInt(sbInt);
            } else {
               // It is wrong. Got a char except [0-9].
               throw new ScannerException(String.format(ERR_UNEXPECTED_CHAR, lastChar));
            }

            readFrac(sbFrac);

            readExp(sbExp);

         } else if (cc == '0') {
            // It is integer zero.
            sbInt.append('0');
            readFrac(sbFrac);
            readExp(sbExp);
         } else {
            // It is a digit.
            sbInt.append((char) cc);
            readInt(sbInt);
            readFrac(sbFrac);
            readExp(sbExp);
         }

         // The value is kept on the shared NUMBER constant until the next number is scanned.
         Token.NUMBER.setValue(createNumber(minus, sbInt, sbFrac, sbExp));
         return Token.NUMBER;
      } else if (cc == '"') {
         StringBuilder sb = new StringBuilder();
         readString(sb);
         Token.STRING.setValue(sb.toString());
         return Token.STRING;
         
      } else if (cc == 'f') {
         // get a FALSE token if the token string is "false".
         if (getChar() == 'a' && getChar() == 'l' && getChar() == 's'
               && getChar() == 'e') {
            return Token.FALSE;
         }
      } else if (cc == 't') {
         // get a TRUE token if the token string is "true".
         if (getChar() == 'r' && getChar() == 'u' && getChar() == 'e') {
            return Token.TRUE;
         }
         // Gets NULL token if the token string is "null".
      } else if (cc == 'n') {

         if (getChar() == 'u' && getChar() == 'l' && getChar() == 'l') {
            return Token.NULL;
         }
      } else if (cc == -1) {
         // -1 from read means end of stream.
         return Token.EOS;
      }

      // the token is not recognized.
      throw new ScannerException(String.format(ERR_UNEXPECTED_CHAR, lastChar));
   }

   /**
    * This function create big intergers and use double if the number has a fraction or an exponent part.
    * @param minus Flag showing the sign.
    * @param sbInt Storing the integer part.
    * @param sbFrac Optional. Storing the fraction part.
    * @param sbExp Optional. Storing the exponent part.
    * @return <code>Big Integers</code> or <code>double</code>
    */
   private Object createNumber(boolean minus, StringBuilder sbInt, StringBuilder sbFrac, StringBuilder sbExp) {
      // An integer becomes a BigInteger of any size: "-12" gives -12. A fraction or exponent gives
      // a Double: "1.5e-3" becomes "1.5E-3", which is 0.0015, while "1E400" becomes Infinity.
      StringBuilder sb = new StringBuilder();
      
      if(minus) {
         sb.append('-');
      }
      
      if(sbFrac.length() == 0 && sbExp.length() == 0) {
         sb.append(sbInt);
         return new BigInteger(sb.toString());
      }
      
      sb.append(sbInt);

      if(sbFrac.length() != 0) {
         sb.append('.');
         sb.append(sbFrac);
      }
      
      if(sbExp.length() != 0) {
         sb.append('E');
         sb.append(sbExp);
      }

      return Double.valueOf(sb.toString());
   }
   
   /**
    * Returns a single character in the input stream.
    * 
    * @return A single character in a integer.
    * @throws IOException
    */
   private int getChar() throws IOException {
      // Every read updates lastChar, so error messages show the offending character.
      return lastChar = br.read();
   }

   /**
    * Checks if the specified character means a white space.
    * 
    * @param cc
    *           The character.
    * @return <code>true</code> if <I>whsp</I> is whitespace.
    */
   private boolean isWhiteSpace(int cc) {
      if (cc == ' ' || cc == '\t' || cc == '\n' || cc == '\r') {
         return true;
      }
      return false;
   }

   /**
    * Collects all white spaces without move over the other characters.
    * 
    * @param sb
    *           A string buffer for collecting the white spaces.
    * @throws IOException
    */
   private void readWhiteSpaces(StringBuilder sb) throws IOException {
      while (true) {
         // Marks before each read so reset steps back exactly over the first non-space character.
         br.mark(1);
         int cc = getChar();
         if (isWhiteSpace(cc)) {
            sb.append((char) cc);
         } else {
            break;
         }
      }
      br.reset();
   }

   /**
    * Checks if the specified character means a digit in the decimal mode.
    * 
    * @param cc
    *           The character.
    * @return <code>true</code> if <I>digit</I> is digit.
    */
   private boolean isDigit(int cc) {
      if (cc >= '0' && cc <= '9') {
         return true;
      }
      return false;
   }

   /**
    * Collects all digits without move over the other characters.
    * 
    * @param sb
    *           A string buffer for collecting the digit characters.
    * @throws IOException
    */
   private void readInt(StringBuilder sb) throws IOException {
      while (true) {
         br.mark(1);// Remembers current position
         int cc = getChar();
         if (isDigit(cc)) {
            // Collects a digit
            sb.append((char) cc);
         } else {
            // Stops while the next character is not a digit.
            break;
         }
      }
      // Unreads only the final non-digit; the collected digits stay consumed.
      br.reset();
   }

   /**
    * Collects a fraction part if there is any.
    * 
    * @param sb
    *           A string buffer for collecting the digit character.
    * @throws IOException
    * @throws ScannerException
    */
   private void readFrac(StringBuilder sb) throws IOException, ScannerException {
      int cc;

      br.mark(1);
      cc = getChar();
      if (cc != '.') {
         // There is not a fraction part.
         br.reset();
         return;
      }

      // Reads next character
      br.mark(1);
      cc = getChar();

      // "1." with no digit after it throws; the reset leaves the offending character unread.
      if (!isDigit(cc)) {
         // Reports a exception because of a unexpected character.
         br.reset();
         throw new ScannerException("A digit missing in the fraction part.");
      }

      // Collects a digit
      sb.append((char) cc);

      readInt(sb);
   }

   /**
    * Collects a exponent part if there is any.
    * 
    * @param sb
    *           A string buffer for collecting the digit character.
    * @throws IOException
    * @throws ScannerException
    */
   private void readExp(StringBuilder sb) throws IOException, ScannerException {
      int cc;

      br.mark(1);
      cc = getChar();
      if (cc != 'e' && cc != 'E') {
         // There is not a exponent part.
         br.reset();
         return;
      }

      // Reads next character
      br.mark(1);
      cc = getChar();
      // '+' is dropped and '-' kept, so "2E+10" gives an exponent of "10".
      if (cc == '-' || cc == '+') {
         // Saves the sign if the character is a sign
         if (cc == '-') {
            sb.append('-');
         }

         br.mark(1);
         cc = getChar();
         if (!isDigit(cc)) {
            // Reports a exception because of a unexpected character.
            br.reset();
            throw new ScannerException(ERR_DIGIT_MISSING_IN_EXP);
         }
      } else if (!isDigit(cc)) {
         // Reports a exception because of a unexpected character.
         throw new ScannerException(ERR_DIGIT_MISSING_IN_EXP);
      }

      // Collects a digit
      sb.append((char) cc);

      readInt(sb);
   }

   /**
    * Covert a character to a hexadecimal integer.
    * 
    * @param cc
    *           A character.
    * @return The integer. Note if the return value is negative, it is an
    *         invalid character.
    */
   private int convertHexadecimal(int cc) {
      // Returns -1 for a non-hex character, which readString treats as an error.
      if (cc >= '0' && cc <= '9') {
         return cc - '0';
      } else if (cc >= 'A' && cc <= 'F') {
         return cc - 'A' + 10;
      } else if (cc >= 'a' && cc <= 'f') {
         return cc - 'a' + 10;
      }
      return -1;
   }

   /**
    * Reads the rest of a string token up to its closing quote.
    * 
    * @param sb
    *           The string buffer for collecting the string.
    * @throws IOException
    * @throws ScannerException
    */
   private void readString(StringBuilder sb) throws IOException, ScannerException {
      int cc;
      while (true) {
         br.mark(1);
         cc = getChar();
         // The closing quote is consumed, so the next token starts after it.
         if (cc == '"') {
            // reaches string end.
            break;
         }
         // Accepts any character except controls below 0x20, the quote and the backslash (0x5C).
         // End of stream (-1) falls through to the error branch.
         if ((cc >= 0x20 && cc <= 0x5b) || (cc >= 0x5d && cc <= 0x10FFFF)) {
            // A high surrogate must be followed directly by a low surrogate; the pair is appended
            // as one code point.
            if(Character.isHighSurrogate((char)cc)) {
               // Handles the surrogate pair mark.
               br.mark(1);
               int c2 = getChar();
               if(Character.isLowSurrogate((char)c2)) {
                  sb.appendCodePoint(Character.toCodePoint((char)cc, (char)c2));
               } else {
                  // Invalid surrogate pair.
                  br.reset();
                  throw new ScannerException("Invalid surrogate pair.");
               }
            } else {
               sb.append((char)cc);
            }
         } else if (cc == '\\') {
            // reads the character after backslash.
            br.mark(1);
            cc = getChar();
            if (cc == '"' || cc == '\\' || cc == '/') {
               sb.append((char) cc);
            } else if (cc == 'b') {
               // backspace
               sb.append('\b');
            } else if (cc == 'f') {
               // form feed
               sb.append('\f');
            } else if (cc == 'n') {
               // line feed
               sb.append('\n');
            } else if (cc == 'r') {
               // carriage return
               sb.append('\r');
            } else if (cc == 't') {
               // tab
               sb.append('\t');
            } else if (cc == 'u') {
               // Converts the next 4 hexadecimal characters to a 2-byte integer.
               int v;
               // Initialized with 0.
               int val = 0;

               for (int i = 0; i < 4; i++) {
                  br.mark(1);
                  cc = getChar();
                  
                  if ((v = convertHexadecimal(cc)) == -1) {
                     br.reset();
                     // an invalid hexadecimal character.
                     throw new ScannerException(String.format(ERR_UNEXPECTED_IN_STRING, lastChar));
                  }
                  val = (val << 4) + v;
               }
               // Return the result.
               sb.append((char) val);
            } else {
               br.reset();
               // Error (unrecognized)
               throw new ScannerException(String.format(ERR_UNEXPECTED_IN_STRING, lastChar));
            }
         } else {
            br.reset();
            // Error (unrecognized)
            throw new ScannerException(String.format(ERR_UNEXPECTED_IN_STRING, lastChar));
         }
      }
   }
}
