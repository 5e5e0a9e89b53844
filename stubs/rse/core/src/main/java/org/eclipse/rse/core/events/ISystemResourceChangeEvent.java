/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.events;

/** A change in the system registry (see ISystemResourceChangeEvents for the types). */
public interface ISystemResourceChangeEvent {
   Object getSource();

   Object getParent();

   int getType();
}
