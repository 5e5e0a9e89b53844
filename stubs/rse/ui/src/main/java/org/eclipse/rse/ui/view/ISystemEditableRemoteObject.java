/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.view;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

/** A remote file with a local copy in the workspace. */
public interface ISystemEditableRemoteObject {
   /** The local copy (an IFile). */
   IResource getLocalResource();

   String getLocalPath();

   /** Fetches the remote file into the local copy; false on failure. */
   boolean download(IProgressMonitor monitor) throws Exception;
}
