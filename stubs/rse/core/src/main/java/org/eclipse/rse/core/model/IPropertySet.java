/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.model;

/** A named set of string properties kept with a host. */
public interface IPropertySet {
   String getName();

   String getPropertyValue(String key);

   void addProperty(String key, String value);

   String[] getPropertyKeys();

   /** True when changed since the host was last committed. */
   boolean isDirty();

   void setDirty(boolean dirty);
}
