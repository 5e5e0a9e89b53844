/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.events;

/** Event types of the system registry. */
public interface ISystemResourceChangeEvents {
   /** A connection was created; the source is the host. */
   int EVENT_HOST_ADDED = 1;
   /** A connection was deleted; the source is the host. */
   int EVENT_HOST_DELETED = 2;
   /** A connection changed or connected/disconnected; the source is the host or subsystem. */
   int EVENT_HOST_CHANGED = 3;
   /** The children of the source must be read again. */
   int EVENT_REFRESH = 4;
   /** A remote object (the source) was added below the parent. */
   int EVENT_REMOTE_ADDED = 50;
   /** A remote object (the source) was removed from below the parent. */
   int EVENT_REMOTE_REMOVED = 55;
   /** A remote object (the source) changed its name or state. */
   int EVENT_REMOTE_CHANGED = 82;
}
