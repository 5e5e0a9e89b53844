package com.vmware.vide.utils.json;

/**
 * This class defines ParserException.
 */
public class ParserException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * Creates me with the specified message.
    */
   public ParserException(String msg) {
      // Checked error for malformed JSON; ScannerException extends it.
      super(msg);
   }
}
