/*
 * Test view that registers itself as its site's selection provider and holds a selection set from
 * outside. setSelection stores the value and notifies every listener, so the workbench sees it as
 * the selection of this part.
 */
package com.vmware.vide.wbis;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/** A view whose selection the test sets. */
public class TestView extends ViewPart implements ISelectionProvider {

   private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<>();
   /**
    * Starts as the empty selection rather than null, so getSelection returns a usable value before
    * the first setSelection.
    */
   private ISelection selection = StructuredSelection.EMPTY;
   private Composite control;

   @Override
   public void createPartControl(Composite parent) {
      control = parent;
      getSite().setSelectionProvider(this);
   }

   @Override
   public void setFocus() {
      // The parent composite is the only control, so focus goes there; createPartControl must have
      // run first.
      control.setFocus();
   }

   @Override
   public void addSelectionChangedListener(ISelectionChangedListener listener) {
      listeners.add(listener);
   }

   @Override
   public void removeSelectionChangedListener(ISelectionChangedListener listener) {
      listeners.remove(listener);
   }

   @Override
   public ISelection getSelection() {
      return selection;
   }

   @Override
   public void setSelection(ISelection selection) {
      this.selection = selection;
      // Each listener gets its own event with this view as source; a set is never skipped, even
      // when the selection has not changed.
      for (ISelectionChangedListener l : listeners) {
         l.selectionChanged(new SelectionChangedEvent(this, selection));
      }
   }
}
