/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.model;

/** Key under which a filter reference caches the children it resolved to. */
public final class SystemChildrenContentsType {
   private static final SystemChildrenContentsType INSTANCE = new SystemChildrenContentsType();

   private SystemChildrenContentsType() {
   }

   public static SystemChildrenContentsType getInstance() {
      return INSTANCE;
   }
}
