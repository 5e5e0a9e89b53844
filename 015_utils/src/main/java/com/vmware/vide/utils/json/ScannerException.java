package com.vmware.vide.utils.json;

/**
 * Defines ScannerException.
 */
public class ScannerException extends ParserException {

   private static final long serialVersionUID = 1L;

   /**
    * Creates me with the specified message.
    */
   ScannerException(String msg) {
      // Lexical error raised by Scanner; callers catch it as ParserException.
      super(msg);
   }
}
