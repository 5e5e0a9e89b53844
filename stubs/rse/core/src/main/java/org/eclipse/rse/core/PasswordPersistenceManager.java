/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.provider.IProviderHints;
import org.eclipse.rse.core.model.SystemSignonInformation;

/**
 * Saved passwords, keyed by system type, host name and user id, in an Equinox secure storage file
 * of the core bundle's state location.
 */
public class PasswordPersistenceManager {
   public static final int RC_OK = 0;
   public static final int RC_ALREADY_EXISTS = 1;
   public static final int RC_ERROR = -1;

   private static PasswordPersistenceManager instance;
   private ISecurePreferences root;

   public static synchronized PasswordPersistenceManager getInstance() {
      if (instance == null) {
         instance = new PasswordPersistenceManager();
      }
      return instance;
   }

   private synchronized ISecurePreferences root() throws Exception {
      if (root == null) {
         File file = RSECorePlugin.getDefault().getStateLocation().append("passwords").toFile();
         Map<String, Object> options = new HashMap<String, Object>();
         options.put(IProviderHints.PROMPT_USER, Boolean.FALSE);
         options.put(IProviderHints.DEFAULT_PASSWORD, new PBEKeySpec("org.eclipse.rse.core".toCharArray()));
         root = SecurePreferencesFactory.open(file.toURI().toURL(), options);
      }
      return root;
   }

   /**
    * Host names are lower-cased, so they match in any case, but user ids must match exactly; the
    * real RSE class instead lets the system type decide whether user ids are case-sensitive.
    */
   private static String key(IRSESystemType type, String hostName, String userId) {
      String id = type == null ? "none" : type.getId();
      return EncodingUtils.encode(id) + "/" + EncodingUtils.encode(hostName.toLowerCase()) + "/"
               + EncodingUtils.encode(userId);
   }

   /** The saved sign-on for this host and user, or null. */
   public SystemSignonInformation find(IRSESystemType type, String hostName, String userId) {
      if (hostName == null || userId == null) {
         return null;
      }
      try {
         String path = key(type, hostName, userId);
         if (!root().nodeExists(path)) {
            return null;
         }
         String password = root().node(path).get("password", null);
         return password == null ? null : new SystemSignonInformation(hostName, userId, password, type);
      } catch (Exception e) {
         RSECorePlugin.getDefault().getLog().error("Cannot read saved password", e);
         return null;
      }
   }

   /** Saves the sign-on's password; an existing entry is replaced only when overwrite is true. */
   public int add(SystemSignonInformation info, boolean overwrite) {
      try {
         ISecurePreferences node = root().node(key(info.getSystemType(), info.getHostname(), info.getUserId()));
         if (!overwrite && node.get("password", null) != null) {
            return RC_ALREADY_EXISTS;
         }
         node.put("password", info.getPassword(), true);
         root().flush();
         return RC_OK;
      } catch (Exception e) {
         RSECorePlugin.getDefault().getLog().error("Cannot save password", e);
         return RC_ERROR;
      }
   }

   public boolean remove(IRSESystemType type, String hostName, String userId) {
      try {
         String path = key(type, hostName, userId);
         if (root().nodeExists(path)) {
            root().node(path).removeNode();
            root().flush();
            return true;
         }
      } catch (Exception e) {
         RSECorePlugin.getDefault().getLog().error("Cannot remove password", e);
      }
      return false;
   }

   /** Node names must not contain '/'. */
   private static class EncodingUtils {
      static String encode(String s) {
         return s.replace("%", "%25").replace("/", "%2F");
      }
   }
}
