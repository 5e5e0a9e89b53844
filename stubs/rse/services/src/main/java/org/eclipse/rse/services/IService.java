/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.services;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/** A service a subsystem uses to reach a remote host. */
public interface IService extends IAdaptable {
   String getName();

   String getDescription();

   /** Called when the subsystem's connector service has connected. */
   void initService(IProgressMonitor monitor) throws SystemMessageException;

   /** Called before the subsystem's connector service disconnects. */
   void uninitService(IProgressMonitor monitor);
}
