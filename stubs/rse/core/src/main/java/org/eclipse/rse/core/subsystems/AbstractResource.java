/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.subsystems;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

/** A remote object that belongs to a subsystem; views find its adapters through the adapter manager. */
public abstract class AbstractResource implements IAdaptable {
   private ISubSystem subSystem;

   protected AbstractResource(ISubSystem subSystem) {
      this.subSystem = subSystem;
   }

   public ISubSystem getSubSystem() {
      return subSystem;
   }

   public void setSubSystem(ISubSystem subSystem) {
      this.subSystem = subSystem;
   }

   public <T> T getAdapter(Class<T> adapter) {
      if (adapter.isInstance(this)) {
         return adapter.cast(this);
      }
      return Platform.getAdapterManager().getAdapter(this, adapter);
   }
}
