/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.filters;

/** A filter with a name, a type and its filter strings. */
public class SystemFilter implements ISystemFilter {
   private final String name;
   private final String type;
   private final String[] filterStrings;

   public SystemFilter(String name, String type, String... filterStrings) {
      this.name = name;
      this.type = type;
      this.filterStrings = filterStrings;
   }

   public String getName() {
      return name;
   }

   public String getType() {
      return type;
   }

   public String[] getFilterStrings() {
      return filterStrings;
   }

   @Override
   public String toString() {
      return name;
   }
}
