/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.events;

/** A change in the system registry. */
public class SystemResourceChangeEvent implements ISystemResourceChangeEvent {
   private final Object source;
   private final int type;
   private final Object parent;

   public SystemResourceChangeEvent(Object source, int type, Object parent) {
      this.source = source;
      this.type = type;
      this.parent = parent;
   }

   public Object getSource() {
      return source;
   }

   public Object getParent() {
      return parent;
   }

   public int getType() {
      return type;
   }
}
