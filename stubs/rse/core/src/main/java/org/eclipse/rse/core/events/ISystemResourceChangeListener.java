/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.events;

/** Told of the events fired through the system registry. */
public interface ISystemResourceChangeListener {
   void systemResourceChanged(ISystemResourceChangeEvent event);
}
