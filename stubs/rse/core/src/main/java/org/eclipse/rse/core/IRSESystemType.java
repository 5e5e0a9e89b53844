/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core;

/** A kind of remote system (Linux, Windows, ...), contributed through the systemTypes extension point. */
public interface IRSESystemType {
   String getId();

   String getName();

   String getLabel();

   String getDescription();

   /** Whether the type is offered for new connections (see RSEPreferencesManager). */
   boolean isEnabled();

   /** The value of an extra attribute of the contribution, e.g. "icon", or null. */
   String getProperty(String key);
}
