/*
 * Supplies a JFace tree viewer with MyTreeElement nodes, handing child lookup to a
 * DeferredTreeContentManager built for the first AbstractTreeViewer that sets an input. Until that
 * manager exists, getElements and getChildren return empty arrays. Parent and expandability come
 * straight from each element's own getParent and isContainer.
 */
package com.vmware.vide.rse.util;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.progress.DeferredTreeContentManager;

/**
 * Tree content of MyTreeElements: the children of the input and of every container are fetched by
 * a background job, with a pending node shown meanwhile.
 */
public class MyTreeContentProvider implements ITreeContentProvider {
   private DeferredTreeContentManager manager;

   public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      // The manager is created once and bound to the first tree viewer seen. Later input changes,
      // or a viewer that is not an AbstractTreeViewer, leave it unchanged.
      if (manager == null && viewer instanceof AbstractTreeViewer) {
         manager = new DeferredTreeContentManager((AbstractTreeViewer) viewer);
      }
   }

   public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
   }

   public Object[] getChildren(Object parentElement) {
      Object[] children = manager == null ? null : manager.getChildren(parentElement);
      return children == null ? new Object[0] : children;
   }

   public Object getParent(Object element) {
      return element instanceof MyTreeElement ? ((MyTreeElement) element).getParent(element) : null;
   }

   public boolean hasChildren(Object element) {
      return element instanceof MyTreeElement && ((MyTreeElement) element).isContainer();
   }

   public void dispose() {
   }
}
