/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.services;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/** Base class of services: nothing to set up, named after the class. */
public abstract class AbstractService implements IService {

   public String getName() {
      return getClass().getSimpleName();
   }

   public String getDescription() {
      return getName();
   }

   public void initService(IProgressMonitor monitor) throws SystemMessageException {
   }

   public void uninitService(IProgressMonitor monitor) {
   }

   @SuppressWarnings("unchecked")
   public <T> T getAdapter(Class<T> adapter) {
      if (adapter.isInstance(this)) {
         return (T) this;
      }
      return Platform.getAdapterManager().getAdapter(this, adapter);
   }
}
