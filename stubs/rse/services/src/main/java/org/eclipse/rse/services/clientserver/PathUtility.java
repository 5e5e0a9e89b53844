/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.services.clientserver;

/** Path helpers for remote shells. */
public class PathUtility {
   private static final String UNIX_SPECIAL = " \t\n'\"\\$`!&*()|;<>?[]{}~#^";

   /** Escapes every character a Unix shell treats specially with a backslash. */
   public static String enQuoteUnix(String path) {
      StringBuilder sb = new StringBuilder(path.length() + 8);
      for (char c : path.toCharArray()) {
         if (UNIX_SPECIAL.indexOf(c) >= 0) {
            sb.append('\\');
         }
         sb.append(c);
      }
      return sb.toString();
   }
}
