package com.vmware.vide.utils.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests as lowercase hex text.
 */
public class DigestHelper {

   /**
    * MD5 of the UTF-8 bytes of value, as 32 lowercase hex digits.
    */
   public static String getMd5(String value) throws NoSuchAlgorithmException {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
         sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
   }

   private DigestHelper() {
   }
}
