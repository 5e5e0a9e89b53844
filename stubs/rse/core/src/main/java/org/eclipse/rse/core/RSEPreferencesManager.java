/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/** Per system type settings, kept in the instance preferences of the core bundle. */
public class RSEPreferencesManager {

   private static IEclipsePreferences prefs() {
      return InstanceScope.INSTANCE.getNode(RSECorePlugin.PLUGIN_ID);
   }

   private static void flush() {
      try {
         prefs().flush();
      } catch (BackingStoreException e) {
         // kept in memory; written with the next flush
      }
   }

   public static boolean getIsSystemTypeEnabled(IRSESystemType type) {
      return prefs().getBoolean("systemtype." + type.getId() + ".enabled", true);
   }

   public static void setIsSystemTypeEnabled(IRSESystemType type, boolean enabled) {
      if (type == null) {
         return;
      }
      prefs().putBoolean("systemtype." + type.getId() + ".enabled", enabled);
      flush();
   }

   /** The user id new connections of this type start with: the stored one, else the local user name. */
   public static String getDefaultUserId(IRSESystemType type) {
      String fallback = System.getProperty("user.name");
      if (type == null) {
         return fallback;
      }
      return prefs().get("systemtype." + type.getId() + ".userid", fallback);
   }

   public static void setDefaultUserId(IRSESystemType type, String userId) {
      prefs().put("systemtype." + type.getId() + ".userid", userId);
      flush();
   }
}
