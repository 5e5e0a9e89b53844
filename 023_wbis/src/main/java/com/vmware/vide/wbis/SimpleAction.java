/*
 * Adapts an action delegate to an IAction, so running the action calls the delegate's run with
 * that action.
 */
package com.vmware.vide.wbis;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IActionDelegate;

public class SimpleAction extends Action {
   private final IActionDelegate delegate;



   SimpleAction(
      IActionDelegate delegate) {

      this.delegate = delegate;
   }



   @Override
   public void run() {

      this.delegate.run(this);
   }
}
