/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.filters;

import org.eclipse.rse.core.subsystems.ISubSystem;

/** The filter pools one subsystem uses. */
public interface ISystemFilterPoolReferenceManager {
   ISystemFilterPool[] getReferencedSystemFilterPools();

   /** The reference of that subsystem to that filter; the same object on every call. */
   ISystemFilterReference getSystemFilterReference(ISubSystem subSystem, ISystemFilter filter);

   /** All filter references of the subsystem, pool by pool. */
   ISystemFilterReference[] getSystemFilterReferences(ISubSystem subSystem);

   void addReferenceToSystemFilterPool(ISystemFilterPool pool);
}
