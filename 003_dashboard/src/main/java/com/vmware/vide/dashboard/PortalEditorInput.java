package com.vmware.vide.dashboard;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the dashboard and page editors. It holds nothing: each instance equals only itself, so
 * every page opened with a new input gets its own editor, while re-opening an editor with its own
 * input brings that editor to the front.
 */
public class PortalEditorInput implements IEditorInput {

   public boolean exists() {
      return false;
   }

   public ImageDescriptor getImageDescriptor() {
      return null;
   }

   public String getName() {
      return "Dashboard";
   }

   public IPersistableElement getPersistable() {
      return null;
   }

   public String getToolTipText() {
      return getName();
   }

   public <T> T getAdapter(Class<T> adapter) {
      return null;
   }
}
