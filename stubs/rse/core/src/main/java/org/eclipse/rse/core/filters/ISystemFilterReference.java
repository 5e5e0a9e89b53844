/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.filters;

import org.eclipse.rse.core.model.SystemChildrenContentsType;
import org.eclipse.rse.core.subsystems.ISubSystem;

/** A filter as one subsystem uses it; it caches the objects the filter resolved to. */
public interface ISystemFilterReference {
   ISystemFilter getReferencedFilter();

   ISubSystem getSubSystem();

   String getName();

   /** The cached children, or null when the filter has not been resolved since the last refresh. */
   Object[] getContents(SystemChildrenContentsType type);

   void setContents(SystemChildrenContentsType type, Object[] contents);
}
