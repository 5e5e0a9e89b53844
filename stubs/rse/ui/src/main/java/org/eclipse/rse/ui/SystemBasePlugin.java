/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/** Base class of UI plug-ins that keep their icons in the image registry under ids. */
public abstract class SystemBasePlugin extends AbstractUIPlugin {

   /** The folder of the plug-in's icons, ending with '/'; file names are appended to it. */
   public String getIconPath() {
      return "icons/";
   }

   @Override
   protected final void initializeImageRegistry(ImageRegistry reg) {
      initializeImageRegistry();
   }

   /** Subclasses put their icons with putImageInRegistry here. */
   protected void initializeImageRegistry() {
   }

   /** Registers the image at a path inside this plug-in under an id. */
   public ImageDescriptor putImageInRegistry(String id, String path) {
      ImageDescriptor descriptor = imageDescriptorFromPlugin(getBundle().getSymbolicName(), path);
      if (descriptor == null) {
         descriptor = ImageDescriptor.getMissingImageDescriptor();
      }
      getImageRegistry().put(id, descriptor);
      return descriptor;
   }

   public ImageDescriptor getImageDescriptor(String id) {
      return getImageRegistry().getDescriptor(id);
   }
}
