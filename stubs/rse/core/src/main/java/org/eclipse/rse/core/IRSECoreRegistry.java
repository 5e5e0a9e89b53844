/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core;

/** The registry of system types. */
public interface IRSECoreRegistry {
   /** The system type with that id, or null. */
   IRSESystemType getSystemTypeById(String id);

   IRSESystemType[] getSystemTypes();
}
