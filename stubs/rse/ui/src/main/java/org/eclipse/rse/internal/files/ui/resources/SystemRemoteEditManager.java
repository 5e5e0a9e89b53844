/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.files.ui.resources;

import org.eclipse.rse.files.ui.resources.SystemEditableRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;

/** Hands out the local-copy objects of remote files. */
public class SystemRemoteEditManager {

   /** The editable object of a remote file, or null for anything else; editorDescriptor is unused. */
   public static SystemEditableRemoteFile getEditableRemoteObject(Object element, Object editorDescriptor) {
      return element instanceof IRemoteFile ? new SystemEditableRemoteFile((IRemoteFile) element) : null;
   }
}
