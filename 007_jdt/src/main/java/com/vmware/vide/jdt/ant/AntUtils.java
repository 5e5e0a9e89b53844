/*
 * Copies Ant properties contributed through the registry extension point into the Ant core
 * preferences as custom properties. scanForAntPropertyExtensions walks the contributed elements
 * and resolves values that begin with "./" against the declaring bundle. It then hands each
 * name/value pair to setAntProperty. That method either overwrites an existing custom property of
 * the same name or adds a new one, and then persists the preferences. A failure on one element is
 * logged and the scan goes on with the next one.
 */
package com.vmware.vide.jdt.ant;

import com.vmware.vide.utils.resource.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.AntCorePreferences;
import org.eclipse.ant.core.Property;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AntUtils {

   public static final String ANT_PROPERTIES_EXTENSION_ID = "com.vmware.vide.jdt.ant.properties";

   private static final Logger logger = LoggerFactory
            .getLogger(AntUtils.class);

   public static void scanForAntPropertyExtensions() {
      logger.info("Scanning/updating {} extensions.",
                  ANT_PROPERTIES_EXTENSION_ID);
      IConfigurationElement[] configElementList = Platform
               .getExtensionRegistry()
               .getConfigurationElementsFor(ANT_PROPERTIES_EXTENSION_ID);

      for (IConfigurationElement configElement : configElementList) {
         try {
            String tagName = configElement.getName();
            // Only elements tagged "property" are handled; any other tag is skipped without a log
            // line.
            if (tagName.equals("property")) {
               String declaringBundleId = configElement.getNamespaceIdentifier();
               String propertyName = configElement.getAttribute("name");
               String propertyValue = configElement.getAttribute("value");
               logger
                        .info(
                              "    Adding ant property variable from bundle={} name='{}' value='{}",
                              declaringBundleId, propertyName, propertyValue);
               // A missing value attribute makes propertyValue null, so this call throws; the
               // catch below logs it and the loop moves to the next element.
               if (propertyValue.startsWith("./")) {
                  // Make relative to the declaring bundle
                  File resolvedDirectory = ResourceUtils
                           .getFileRelativeToBundle(declaringBundleId,
                                                    propertyValue);
                  setAntProperty(propertyName, resolvedDirectory
                           .getAbsolutePath());
               } else {
                  setAntProperty(propertyName, propertyValue);
               }
            }
         } catch (Exception e) {
            // Catching per element keeps one bad contribution from stopping every later property
            // from being set.
            logger.error(e.getMessage(), e);
         }
      }
   }

   public static void setAntProperty(String propertyName, String propertyValue) {
      AntCorePreferences prefs = AntCorePlugin.getPlugin().getPreferences();
      boolean propertyExists = false;
      List<Property> temp = new ArrayList<Property>();
      // Arrays.asList wraps the returned array without copying it, so setValue on a matched entry
      // changes the very element that is written back below.
      List<Property> propertyList = Arrays.asList(prefs.getCustomProperties());
      for (Property p : propertyList) {
         // Only the first custom property with this name is updated, because the loop breaks on
         // the first match.
         if (propertyName.equals(p.getName())) {
            p.setValue(propertyValue);
            logger.info("Updated ant property name='{}' to value='{}'",
                        propertyName, propertyValue);
            propertyExists = true;
            break;
         }
      }
      if (propertyExists) {
         Property[] properties = propertyList.toArray(new Property[] {});
         prefs.setCustomProperties(properties);
      } else {
         // The new property goes first, ahead of the existing ones taken from a fresh
         // getCustomProperties call.
         temp.add(new Property(propertyName, propertyValue));
         temp.addAll(Arrays.asList(prefs.getCustomProperties()));
         Property[] properties = temp.toArray(new Property[] {});
         prefs.setCustomProperties(properties);
         logger.info("Added new ant property name='{}' to value='{}'",
                     propertyName, propertyValue);
      }
      // Runs on both the update and the add path, so either change is saved.
      prefs.updatePluginPreferences();
   }
}
