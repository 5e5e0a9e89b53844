/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.view;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.ui.SystemMenuManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/** Base class of view adapters; it is also the property source of propertySourceInput. */
public abstract class AbstractSystemViewAdapter implements ISystemViewElementAdapter, IPropertySource {
   protected Object propertySourceInput;

   public void setPropertySourceInput(Object propertySourceInput) {
      this.propertySourceInput = propertySourceInput;
   }

   public abstract String getText(Object element);

   public String getName(Object element) {
      return getText(element);
   }

   public abstract ImageDescriptor getImageDescriptor(Object element);

   public abstract String getType(Object element);

   public abstract String getAbsoluteName(Object element);

   public abstract Object getParent(Object element);

   public abstract boolean hasChildren(IAdaptable element);

   public abstract Object[] getChildren(IAdaptable element, IProgressMonitor monitor);

   public void addActions(SystemMenuManager menu, IStructuredSelection selection, Shell parent, String menuGroup) {
   }

   public boolean supportsDeferredQueries(ISubSystem subSystem) {
      return false;
   }

   public Object getEditableValue() {
      return propertySourceInput;
   }

   public IPropertyDescriptor[] getPropertyDescriptors() {
      // Only the element-specific descriptors are returned here, while the RSE class puts its
      // common ones, such as name and type, ahead of them.
      return internalGetPropertyDescriptors();
   }

   /** The element-specific properties. */
   protected IPropertyDescriptor[] internalGetPropertyDescriptors() {
      return new IPropertyDescriptor[0];
   }

   public Object getPropertyValue(Object id) {
      // Every id is passed straight through, so common properties such as name and type have no
      // value here, unlike RSE, which answers those itself.
      return internalGetPropertyValue(id);
   }

   /** The value of an element-specific property of propertySourceInput. */
   protected Object internalGetPropertyValue(Object key) {
      return null;
   }

   public boolean isPropertySet(Object id) {
      return false;
   }

   public void resetPropertyValue(Object id) {
   }

   public void setPropertyValue(Object id, Object value) {
   }
}
