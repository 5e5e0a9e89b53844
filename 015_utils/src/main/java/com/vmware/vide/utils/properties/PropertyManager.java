/*
 * Serves process-wide settings from a properties file through typed getters that fall back to a
 * caller-supplied default. Until init loads a file successfully, every lookup returns its default.
 */
package com.vmware.vide.utils.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyManager {
   /** Until init loads a file, every getter returns its default. */
   private boolean useDefaults = true;
   private Properties properties;

   private static class PropertyManagerHolder {
      private static final PropertyManager INSTANCE = new PropertyManager();
   }

   public static PropertyManager getInstance() {
      return PropertyManagerHolder.INSTANCE;
   }

   /**
    * A null file or any IOException switches to defaults; a failed load may leave properties
    * partly filled, but it is ignored.
    */
   public void init(File propertyFile) {
      if (propertyFile == null) {
         useDefaults = true;
      } else {
         properties = new Properties();
         try (FileInputStream in = new FileInputStream(propertyFile)) {
            properties.load(in);
            useDefaults = false;
         } catch (IOException e) {
            useDefaults = true;
         }
      }
   }

   public int getInt(String key, int defaultValue) {
      // The default travels as text, so 8080 becomes "8080" and parses back; a non-numeric stored
      // value makes parseInt throw NumberFormatException.
      String value = getString(key, Integer.toString(defaultValue));
      return Integer.parseInt(value);
   }

   public String getString(String key, String defaultValue) {
      String property = null;
      if (useDefaults) {
         property = defaultValue;
      } else {
         property = properties.getProperty(key, defaultValue);
      }
      return property;
   }
}
