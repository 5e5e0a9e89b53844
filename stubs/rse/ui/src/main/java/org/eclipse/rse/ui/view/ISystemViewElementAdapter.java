/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.view;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.ui.SystemMenuManager;
import org.eclipse.swt.widgets.Shell;

/** How the Remote Systems view shows a remote object: label, icon, children, menu and properties. */
public interface ISystemViewElementAdapter {
   String getText(Object element);

   String getName(Object element);

   ImageDescriptor getImageDescriptor(Object element);

   /** A short type name shown in the properties. */
   String getType(Object element);

   String getAbsoluteName(Object element);

   Object getParent(Object element);

   boolean hasChildren(IAdaptable element);

   Object[] getChildren(IAdaptable element, IProgressMonitor monitor);

   /** Adds the element's actions to the context menu, e.g. to menuGroup. */
   void addActions(SystemMenuManager menu, IStructuredSelection selection, Shell parent, String menuGroup);

   /** The element the property source answers for next. */
   void setPropertySourceInput(Object propertySourceInput);

   boolean supportsDeferredQueries(ISubSystem subSystem);
}
