/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.filters;

/** A named query whose filter strings a subsystem resolves to remote objects. */
public interface ISystemFilter {
   String getName();

   /** A free text that tells filters of one subsystem apart. */
   String getType();

   String[] getFilterStrings();
}
