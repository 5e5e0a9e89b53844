package com.vmware.vide.utils.net;

import java.net.InetAddress;
import java.net.NetworkInterface;

import java.util.Base64;

public class NetUtils {
   private static String LOCALHOST_NAME = null;
   private static String LOCALHOST_CANONICAL_NAME = null;
   private static String LOCALHOST_IP = null;

   // Load static data for localhost
   static {
      // Looked up once at class load. If the lookup fails, all three stay null and the equality
      // checks in isLocalHost never match them.
      try {
         InetAddress localMachine = InetAddress.getLocalHost();
         LOCALHOST_IP = localMachine.getHostAddress();
         LOCALHOST_NAME = localMachine.getHostName();
         LOCALHOST_CANONICAL_NAME = localMachine.getCanonicalHostName();
      } catch(Exception e) {
         // no data
      }
   }

   /**
    * IP address of the machine running this JVM.
    */
   public static String getLocalHostIP() {
      return LOCALHOST_IP;
   }

   /**
    * Name of the machine running this JVM.
    */
   public static String getLocalHostName() {
      return LOCALHOST_NAME;
   }

   /**
    * Canonical name of the machine running this JVM.
    */
   public static String getLocalHostCanonicalName() {
      return LOCALHOST_CANONICAL_NAME;
   }

   /**
    * Returns true if given host in the following cases
    *    1. if host is localhost (given localhost or 127.0.0.1)
    *    2. if host's name, ip, canonicalname is the same as the
    *       current JVM's IP, name and canonicalname
    *    3. if host can be found in an InetAddress or NetworkInterface.
    * @param host
    * @return true if the host refers to this machine
    */
   public static boolean isLocalHost(String host) {

      // A null host is never local.
      if(host == null) {
         return false;
      }

      if(host.equals("localhost") || host.equals("127.0.0.1")) {
         return true;
      }

      if(host.equals(LOCALHOST_IP)) {
         return true;
      }

      if(host.equals(LOCALHOST_NAME)) {
         return true;
      }

      if(host.equals(LOCALHOST_CANONICAL_NAME)) {
         return true;
      }

      // Hosts not matched above are resolved, which may need a DNS lookup; any failure counts as
      // not local.
      boolean hostMatch = false;

      try {
         InetAddress hostAddress = InetAddress.getByName(host);

         if(hostAddress.isLoopbackAddress() || hostAddress.isAnyLocalAddress()) {
            hostMatch = true;
         } else {
            // A non-null interface means the address is bound on this machine.
            NetworkInterface addressInterface = NetworkInterface.getByInetAddress(hostAddress);
            if(addressInterface != null) {
               hostMatch = true;
            }
         }
      } catch(Exception e) {
         hostMatch = false;
      }

      return hostMatch;
   }

   /**
    * Base64 decode the string
    * @param b64 base 64 encoded string
    *
    */
   public static String base64decode(String b64) {
      // Each decoded byte becomes one char. Text round-trips through base64encode unchanged only
      // when every character is one byte in the default charset.
      byte[] decoded = Base64.getDecoder().decode(b64.getBytes());
      StringBuilder decodedString = new StringBuilder();
      for(int i = 0; i < decoded.length; i++) {
         decodedString.append((char)decoded[i]);
      }
      return decodedString.toString();
   }

   /**
    * Base64 encode the string
    * @param decoded The string that has to be encoded
    *
    */
   public static String base64encode(String decoded) {
      // Base64 output is ASCII, so casting each byte to char keeps it exact.
      byte[] encoded= Base64.getEncoder().encode(decoded.getBytes());
      StringBuilder b64 = new StringBuilder();
      for(int i = 0; i < encoded.length; i++) {
         b64.append((char)encoded[i]);
      }
      return b64.toString();
   }

   /**
    * Holds static helpers only and is never instantiated.
    */
   private NetUtils() {
   }
}
