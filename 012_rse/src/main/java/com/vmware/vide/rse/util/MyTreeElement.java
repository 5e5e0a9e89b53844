/*
 * Base node for a tree whose children arrive through the deferred workbench adapter. By default it
 * is an expandable container that collects no children and has no image or scheduling rule. Its
 * label and toString are the name it was built with, and getParent returns the constructor's
 * parent whatever argument is passed.
 */
package com.vmware.vide.rse.util;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;
import org.eclipse.ui.progress.IElementCollector;

/**
 * A named node of a tree whose children are fetched in the background (MyTreeContentProvider).
 * Subclasses fetch their children in fetchDeferredChildren; leaves return false from isContainer.
 */
public class MyTreeElement implements IDeferredWorkbenchAdapter, IAdaptable {
   private final String name;
   private final MyTreeElement parent;

   public MyTreeElement(String name, MyTreeElement parent) {
      this.name = name;
      this.parent = parent;
   }

   public void fetchDeferredChildren(Object object, IElementCollector collector, IProgressMonitor monitor) {
      // Only marks the monitor done, so the default deferred fetch hands the collector no
      // children.
      monitor.done();
   }

   public boolean isContainer() {
      return true;
   }

   public ISchedulingRule getRule(Object object) {
      return null;
   }

   public Object[] getChildren(Object o) {
      return new Object[0];
   }

   public ImageDescriptor getImageDescriptor(Object object) {
      return null;
   }

   public String getLabel(Object o) {
      return name;
   }

   public Object getParent(Object o) {
      return parent;
   }

   @SuppressWarnings("unchecked")
   public <T> T getAdapter(Class<T> adapter) {
      return adapter.isInstance(this) ? (T) this : null;
   }

   public String toString() {
      return name;
   }
}
