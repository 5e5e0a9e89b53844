package com.vmware.vide.utils.json;

/**
 * valueToken written in English means an element in the value part of JSON
 * text. Can be true or false or null or a string delimited with [ ]. Defines
 * tokens of JSON data.
 */
enum Token {
   /**
    * Each constant is a singleton, so the values of NUMBER and STRING are kept per thread: they
    * hold the last value scanned on that thread and are overwritten by its next scan of that kind.
    */
   BEGIN_ARRAY("["), BEGIN_OBJECT("{"), END_ARRAY("]"), END_OBJECT("}"), NAME_SEPARATOR(
         ":"), VALUE_SEPARATOR(","), WHITE_SPACE(" "), FALSE("false"), NULL("null"),    TRUE(
         "true"), NUMBER("number"), STRING("string"), EOS("eos");

   Object value;
   String name;
   private final ThreadLocal<Object> scanned = new ThreadLocal<Object>();

   /**
    * Creates Me.
    * 
    * @param name
    *           Name of token
    */
   private Token(String name) {
      // Only FALSE, TRUE and NULL get fixed values here; NUMBER and STRING are filled in by the
      // Scanner.
      this.name = name;
      if (name.equals("false")) {
         value = Boolean.FALSE;
      } else if (name.equals("true")) {
         value = Boolean.TRUE;
      } else if (name.equals("null")) {
         value = null;
      }
   }

   /**
    * Sets the specified <I>value</I> to me.
    * 
    * @param value
    */
   void setValue(Object value) {
      if (this == NUMBER || this == STRING) {
         scanned.set(value);
      } else {
         this.value = value;
      }
   }

   /**
    * Gets my value.
    * 
    * @return my value.
    */
   Object getValue() {
      if (this == NUMBER || this == STRING) {
         return scanned.get();
      }
      return value;
   }

   /**
    * Checks whether the I am a valueToken.
    * 
    * @return <code>true</code> if I am a valueToken.
    */
   boolean isValue() {
      // Whitespace, brackets, separators and EOS are structural and return false.
      if (this == STRING || this == FALSE || this == TRUE || this == NULL
            || this == NUMBER) {
         return true;
      }
      return false;
   }

   /**
    * Gets my name.
    * 
    * @return name
    */
   String getName() {
      return name;
   }
}
