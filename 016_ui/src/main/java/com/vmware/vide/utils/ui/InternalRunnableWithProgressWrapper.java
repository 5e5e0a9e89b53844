package com.vmware.vide.utils.ui;

import com.vmware.vide.utils.IInternalRunnableWithProgress;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Wraps the internal interface {@link IInternalRunnableWithProgress} as an
 * {@link IRunnableWithProgress}, so it can be run by dialogs with progress bars.
 */
public class InternalRunnableWithProgressWrapper implements
      IRunnableWithProgress {

   private IInternalRunnableWithProgress runnable;
   
   /**
    * Each run call goes straight to this runnable.
    */
   public InternalRunnableWithProgressWrapper(
         IInternalRunnableWithProgress runnable) {
      super();
      this.runnable = runnable;
   }

   /* (non-Javadoc)
    * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
    */
   public void run(IProgressMonitor monitor) throws InvocationTargetException,
         InterruptedException {
      // The monitor is handed on as received. No beginTask or done calls are added here.
      runnable.run(monitor);      
   }
   
}
