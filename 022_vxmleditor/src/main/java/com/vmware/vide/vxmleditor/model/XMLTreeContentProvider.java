package com.vmware.vide.vxmleditor.model;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree of the {@link XMLNode}s of an {@link XMLDataModel}; a node holding only text is a leaf.
 */
public class XMLTreeContentProvider implements ITreeContentProvider {

   public XMLTreeContentProvider() {
   }

   @Override
   public Object[] getElements(Object input) {
      if (input instanceof XMLDataModel) {
         return ((XMLDataModel) input).getElements();
      }
      return new Object[0];
   }

   @Override
   public Object[] getChildren(Object parent) {
      if (parent instanceof XMLNode) {
         return ((XMLNode) parent).getChildren(true);
      }
      return new Object[0];
   }

   @Override
   public Object getParent(Object element) {
      if (element instanceof XMLNode) {
         XMLData parent = ((XMLNode) element).getParentData();
         // the top nodes hang under the document, which the tree does not show
         return (parent instanceof XMLRootData) ? null : parent;
      }
      return null;
   }

   @Override
   public boolean hasChildren(Object element) {
      return (element instanceof XMLNode) && ((XMLNode) element).hasChildren();
   }

   @Override
   public void dispose() {
   }

   @Override
   public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
   }
}
