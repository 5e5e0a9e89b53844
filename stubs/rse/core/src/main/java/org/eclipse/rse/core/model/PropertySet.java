/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named set of string properties; adding a property marks it dirty until the host is committed. */
public class PropertySet implements IPropertySet {
   private final String name;
   private final Map<String, String> properties = new LinkedHashMap<String, String>();
   private boolean dirty;

   public PropertySet(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public synchronized String getPropertyValue(String key) {
      return properties.get(key);
   }

   public synchronized void addProperty(String key, String value) {
      properties.put(key, value);
      dirty = true;
   }

   public synchronized String[] getPropertyKeys() {
      return properties.keySet().toArray(new String[properties.size()]);
   }

   public boolean isDirty() {
      return dirty;
   }

   public void setDirty(boolean dirty) {
      this.dirty = dirty;
   }
}
