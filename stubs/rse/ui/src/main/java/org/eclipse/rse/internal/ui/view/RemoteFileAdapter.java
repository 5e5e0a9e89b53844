/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.ui.view;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.ui.view.AbstractSystemRemoteAdapterFactory;
import org.eclipse.rse.ui.view.AbstractSystemViewAdapter;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/** Shows remote files in the Remote Systems view. */
public class RemoteFileAdapter extends AbstractSystemViewAdapter {

   public String getText(Object element) {
      IRemoteFile f = (IRemoteFile) element;
      return f.isRoot() ? f.getAbsolutePath() : f.getName();
   }

   public ImageDescriptor getImageDescriptor(Object element) {
      String id = ((IRemoteFile) element).isDirectory() ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE;
      return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(id);
   }

   public String getType(Object element) {
      return ((IRemoteFile) element).isDirectory() ? "Folder" : "File";
   }

   public String getAbsoluteName(Object element) {
      return ((IRemoteFile) element).getAbsolutePath();
   }

   /**
    * Always null in this stub, so nothing can walk up from a file to its folder; the RSE file
    * adapter returns the parent remote file instead.
    */
   public Object getParent(Object element) {
      return null;
   }

   public boolean hasChildren(IAdaptable element) {
      return ((IRemoteFile) element).isDirectory();
   }

   public Object[] getChildren(IAdaptable element, IProgressMonitor monitor) {
      IRemoteFile folder = (IRemoteFile) element;
      try {
         return folder.getParentRemoteFileSubSystem().list(folder, monitor);
      } catch (Exception e) {
         return new Object[] { "Error: " + e.getMessage() };
      }
   }

   @Override
   protected IPropertyDescriptor[] internalGetPropertyDescriptors() {
      return new IPropertyDescriptor[] { new PropertyDescriptor("path", "Path"), new PropertyDescriptor("size", "Size"),
                                         new PropertyDescriptor("modified", "Modified") };
   }

   @Override
   protected Object internalGetPropertyValue(Object key) {
      IRemoteFile f = (IRemoteFile) propertySourceInput;
      if ("path".equals(key)) {
         return f.getAbsolutePath();
      } else if ("size".equals(key)) {
         return f.getLength();
      } else if ("modified".equals(key)) {
         return new java.util.Date(f.getLastModified()).toString();
      }
      return null;
   }

   /** One adapter for all remote files. */
   public static class Factory extends AbstractSystemRemoteAdapterFactory {
      private final RemoteFileAdapter adapter = new RemoteFileAdapter();

      @SuppressWarnings("unchecked")
      public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
         if (!(adaptableObject instanceof IRemoteFile) || !adapterType.isInstance(adapter)) {
            return null;
         }
         if (adapterType == IPropertySource.class) {
            adapter.setPropertySourceInput(adaptableObject);
         }
         return (T) adapter;
      }
   }
}
