/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.filters;

/** A named group of filters. */
public interface ISystemFilterPool {
   String getName();

   ISystemFilter[] getFilters();
}
