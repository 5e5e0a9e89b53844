package com.vmware.vide.vlogbrowser.ui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A message dialog whose heading is the dialog message and whose longer text, set with
 * setMessage, is shown below it in a read-only scrolling box.
 */
public class LogDialog extends MessageDialog {

   private String detail = "";

   public LogDialog(Shell parentShell, String title, Image titleImage, String heading,
         int imageType, String[] buttonLabels, int defaultIndex) {
      super(parentShell, title, titleImage, heading, imageType, buttonLabels, defaultIndex);
      setShellStyle(getShellStyle() | SWT.RESIZE);
   }

   /**
    * Sets the long text shown under the heading; null shows nothing.
    */
   public void setMessage(String message) {
      detail = (message == null) ? "" : message;
   }

   @Override
   protected Control createCustomArea(Composite parent) {
      Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
      text.setText(detail);
      GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      gd.widthHint = 500;
      gd.heightHint = Math.min(300, Math.max(60, text.getLineHeight() * (detail.split("\n").length + 1)));
      text.setLayoutData(gd);
      return text;
   }
}
