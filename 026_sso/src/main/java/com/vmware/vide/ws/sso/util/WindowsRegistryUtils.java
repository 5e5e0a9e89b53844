package com.vmware.vide.ws.sso.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A utility class for reading the managed host Windows Registry.
 * The implemetation is based on {@link java.util.prefs.WindowsPreferences}
 * Only supports String values.
 *
 */
public class WindowsRegistryUtils {

   /**
    * Passed as both int arguments of openKey.
    */
   private static final Integer KEY_READ = new Integer(0x20019);
   private static final Log _logger = LogFactory.getLog(WindowsRegistryUtils.class);

   public static final String SHELL_FOLDERS_REGISTRY_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
   public static final String COMMON_APP_DATA = "Common AppData";

   /**
    * Gets registry value from system (HKEY_LOCAL_MACHINE) root.
    *
    * @param path The path where the registry key is located.
    * @param key The registry key.
    * @return The registry key value.
    */
   public static String getSystemValue(String path, String key) {
      return getValue(true, path, key);
   }


   /**
    * Gets registry value.
    *
    * @param isSystem If true the value is read from system (HKEY_LOCAL_MACHINE) root and if false, the value is read from current user (HKEY_CURRENT_USER).
    * @param path The path where the registry key is located.
    * @param key The registry key.
    * @return The registry key value.
    */
   public static String getValue(boolean isSystem, String path, String key) {

      _logger.debug("Retrieving registry value: " + path + "\\" + key);

      // The reflective calls look up methods on the runtime class of this root. Where those
      // methods don't exist, getDeclaredMethod throws and getValue returns null.
      Preferences root = isSystem ? Preferences.systemRoot() : Preferences.userRoot();

      String value;
      try {
         value = null;
         int hkey = callOpenKey(path, root);
         value = callWindowsRegQueryValueEx(hkey, key, root);
         callCloseKey(hkey, root);

      } catch (Exception e) {
         _logger.error(e);
         value = null;
      }
      return value;
   }

   private static int callOpenKey(String path, Preferences root)
         throws SecurityException, NoSuchMethodException,
         IllegalArgumentException, IllegalAccessException,
         InvocationTargetException {
      // getDeclaredMethod searches only this exact class, not its superclasses.
      Class<?> wPreferences = root.getClass();

      Class<?>[] classParams = { byte[].class, int.class, int.class };
      Method method = wPreferences.getDeclaredMethod("openKey", classParams);
      method.setAccessible(true);
      Object[] args = { stringToByteArray(path), KEY_READ, KEY_READ };
      return (Integer) method.invoke(root, args);
   }

   private static String callWindowsRegQueryValueEx(int hkey, String key, Preferences root)
         throws SecurityException, NoSuchMethodException,
         IllegalArgumentException, IllegalAccessException,
         InvocationTargetException {
      String value;
      Class<?> wPreferences = root.getClass();
      Class<?>[] classParams = { int.class, byte[].class };
      Method method = wPreferences.getDeclaredMethod("WindowsRegQueryValueEx", classParams);
      method.setAccessible(true);
      Object[] args = { hkey, stringToByteArray(key) };

      byte[] retBytes = (byte[]) method.invoke(root, args);
      // Decoded with the platform default charset. trim() also drops the trailing NUL, which is
      // below U+0020.
      value = retBytes != null ? new String(retBytes).trim() : null;

      return value;
   }

   private static void callCloseKey(int hkey, Preferences root)
         throws SecurityException, NoSuchMethodException,
         IllegalArgumentException, IllegalAccessException,
         InvocationTargetException {
      Class<?> wPreferences = root.getClass();

      Class<?>[] classParams = { int.class };
      Method method = wPreferences.getDeclaredMethod("closeKey", classParams);
      method.setAccessible(true);
      Object[] args = { hkey };
      method.invoke(root, args);

   }

   /**
    * Keeps only the low 8 bits of each char and appends a 0 terminator, e.g. "ab" gives {97, 98,
    * 0}. A null argument throws NullPointerException.
    */
   private static byte[] stringToByteArray(String str) {
      byte[] result = new byte[str.length() + 1];
      for (int i = 0; i < str.length(); i++) {
         result[i] = (byte) str.charAt(i);
      }
      result[str .length()] = 0;
      return result;
   }
}
