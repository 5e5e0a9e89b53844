/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.swt.widgets.Shell;

/** An action of the Remote Systems view menus that follows the view's selection. */
public class SystemBaseAction extends Action implements ISelectionChangedListener {
   private Shell shell;
   private IStructuredSelection selection = StructuredSelection.EMPTY;

   public SystemBaseAction(String text, String tooltip, ImageDescriptor image, Shell shell) {
      super(text, image);
      setToolTipText(tooltip);
      this.shell = shell;
   }

   public Shell getShell() {
      return shell;
   }

   public void setShell(Shell shell) {
      this.shell = shell;
   }

   /** Takes the selection and enables the action when updateSelection accepts it. */
   public void setSelection(ISelection selection) {
      this.selection = selection instanceof IStructuredSelection ? (IStructuredSelection) selection
               : StructuredSelection.EMPTY;
      setEnabled(updateSelection(this.selection));
   }

   public void selectionChanged(SelectionChangedEvent event) {
      setSelection(event.getSelection());
   }

   public IStructuredSelection getSelection() {
      return selection;
   }

   public Object getFirstSelection() {
      return selection.getFirstElement();
   }

   /** Whether the action applies to the selection; true by default. */
   public boolean updateSelection(IStructuredSelection selection) {
      return true;
   }

   /** The subsystem of the selected objects, when the subclass knows it. */
   protected ISubSystem getSubSystem() {
      return null;
   }
}
