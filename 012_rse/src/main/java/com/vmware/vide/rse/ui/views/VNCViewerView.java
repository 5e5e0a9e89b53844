package com.vmware.vide.rse.ui.views;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.sequoyah.vnc.vncviewer.graphics.swt.SWTRemoteDisplay;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The remote display (VNC) view of a virtual machine, id vide.rse.view.vnc; the secondary id is the
 * VM name.
 */
public class VNCViewerView extends ViewPart {
   private ScrolledComposite scroller;
   private SWTRemoteDisplay display;

   @Override
   public void createPartControl(Composite parent) {
      scroller = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
      display = new SWTRemoteDisplay(scroller, SWT.NONE, new NullLogger());
      scroller.setContent(display);
   }

   @Override
   public void setPartName(String partName) {
      super.setPartName(partName);
   }

   public SWTRemoteDisplay getSWTRemoteDisplay() {
      return display;
   }

   /**
    * Connects the display to the VNC server (off the UI thread) and sizes it to the remote screen.
    */
   public void start(String host, int port, String protocolVersion, String password, boolean shared,
                     IProgressMonitor monitor) throws Exception {
      display.start(host, port, protocolVersion, password, shared);
      display.getDisplay().asyncExec(new Runnable() {
         public void run() {
            if (!display.isDisposed()) {
               display.setSize(display.getScreenWidth(), display.getScreenHeight());
            }
         }
      });
   }

   @Override
   public void setFocus() {
      if (display != null) {
         display.setFocus();
      }
   }
}
