/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/** System types read once from the extension point org.eclipse.rse.core.systemTypes. */
class RSECoreRegistry implements IRSECoreRegistry {
   static final String POINT = RSECorePlugin.PLUGIN_ID + ".systemTypes";

   private Map<String, IRSESystemType> types;

   private synchronized Map<String, IRSESystemType> types() {
      if (types == null) {
         types = new LinkedHashMap<String, IRSESystemType>();
         // This stub reads only the systemTypes extension point, while the real RSE registry also
         // adds types that system type providers contribute.
         for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(POINT)) {
            if ("systemType".equals(e.getName()) && e.getAttribute("id") != null) {
               types.put(e.getAttribute("id"), new SystemType(e));
            }
         }
      }
      return types;
   }

   public IRSESystemType getSystemTypeById(String id) {
      return id == null ? null : types().get(id);
   }

   public IRSESystemType[] getSystemTypes() {
      List<IRSESystemType> list = new ArrayList<IRSESystemType>(types().values());
      return list.toArray(new IRSESystemType[list.size()]);
   }

   private static class SystemType implements IRSESystemType {
      private final IConfigurationElement element;

      SystemType(IConfigurationElement element) {
         this.element = element;
      }

      public String getId() {
         return element.getAttribute("id");
      }

      public String getName() {
         String name = element.getAttribute("name");
         return name == null ? getId() : name;
      }

      public String getLabel() {
         String label = element.getAttribute("label");
         return label == null ? getName() : label;
      }

      public String getDescription() {
         String d = element.getAttribute("description");
         return d == null ? "" : d;
      }

      public boolean isEnabled() {
         return RSEPreferencesManager.getIsSystemTypeEnabled(this);
      }

      /**
       * This stub reads an attribute of the systemType element itself, while RSE takes properties
       * from the element's nested property children.
       */
      public String getProperty(String key) {
         return element.getAttribute(key);
      }

      @Override
      public String toString() {
         return getLabel();
      }
   }
}
