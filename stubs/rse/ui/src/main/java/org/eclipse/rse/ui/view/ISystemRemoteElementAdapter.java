/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.view;

import org.eclipse.core.runtime.IProgressMonitor;

/** What the Remote Systems view needs to know to find and refresh a remote object. */
public interface ISystemRemoteElementAdapter {
   String getAbsoluteParentName(Object element);

   Object getRemoteParent(Object element, IProgressMonitor monitor) throws Exception;

   String[] getRemoteParentNamesInUse(Object element, IProgressMonitor monitor) throws Exception;

   String getRemoteType(Object element);

   String getRemoteSubType(Object element);

   String getRemoteTypeCategory(Object element);

   String getSubSystemConfigurationId(Object element);

   /** Copies the new state into the old element; true when that was done. */
   boolean refreshRemoteObject(Object oldElement, Object newElement);
}
