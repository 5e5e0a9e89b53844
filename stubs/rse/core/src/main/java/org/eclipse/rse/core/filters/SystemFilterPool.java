/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.filters;

/** A named list of filters. */
public class SystemFilterPool implements ISystemFilterPool {
   private final String name;
   private final ISystemFilter[] filters;

   public SystemFilterPool(String name, ISystemFilter... filters) {
      this.name = name;
      this.filters = filters;
   }

   public String getName() {
      return name;
   }

   public ISystemFilter[] getFilters() {
      return filters;
   }
}
