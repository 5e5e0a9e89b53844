/*
 * Message dialog that can also show a longer text, set through setMessage, in a scrollable
 * read-only box below the message. MessageDialog calls createCustomArea while the dialog builds
 * its contents, so setMessage must be called before the dialog opens for the text to appear.
 */
package com.vmware.vide.project.utils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UtilDialog extends MessageDialog {
   
   private String tracemessage;
   
   public UtilDialog(
            Shell parentShell,
            String dialogTitle,
            Image dialogTitleImage,
            String dialogMessage,
            int dialogImageType,
            String[] dialogButtonLabels,
            int defaultIndex) {
      
      super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
               dialogImageType, dialogButtonLabels, defaultIndex);
      
   }
   
   protected Control createCustomArea(Composite parent) {
      
      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 1;
      
      parent.setLayout(gridLayout);
      
      // With no text or an empty one, no widget is added and the parent itself is returned.
      if (tracemessage != null && tracemessage.length() > 0) {
         
         GridData gridData = new GridData();
         gridData.horizontalAlignment = GridData.FILL;
         gridData.grabExcessHorizontalSpace = true;
         
         // Fixed 200-pixel height; longer text scrolls inside the box instead of enlarging the
         // dialog.
         gridData.heightHint = 200;
         
         Text messageText = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY
                  | SWT.H_SCROLL | SWT.V_SCROLL);
         messageText.setLayoutData(gridData);
         
         messageText.setText(tracemessage);
         
         return messageText;
      } else {
         return parent;
      }
      
   }
   
   /**
    * Stores only the extra text; the main message given to the constructor stays unchanged.
    */
   public void setMessage(String newMessage) {
      this.tracemessage = newMessage;
   }
   
}
