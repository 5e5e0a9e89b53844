package com.vmware.vide.utils.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * "Save as" file dialog on the active shell that asks before overwriting and remembers the last
 * folder between uses. It may be opened from any thread.
 */
public class SaveFileDialog {

   private String fileName;
   private String filterPath;

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   /**
    * Returns the chosen path, or null when cancelled.
    */
   public String open() {
      final String[] result = new String[1];
      Display display = Display.getDefault();
      display.syncExec(() -> {
         Shell shell = display.getActiveShell();
         Shell tempShell = shell != null ? null : new Shell(display);
         FileDialog dialog = shell != null ? new FileDialog(shell, SWT.SAVE)
               : new FileDialog(tempShell, SWT.SAVE);
         dialog.setOverwrite(true);
         if (fileName != null) {
            dialog.setFileName(fileName);
         }
         if (filterPath != null) {
            dialog.setFilterPath(filterPath);
         }
         try {
            result[0] = dialog.open();
         } finally {
            if (tempShell != null) {
               tempShell.dispose();
            }
         }
         if (result[0] != null) {
            filterPath = dialog.getFilterPath();
         }
      });
      return result[0];
   }
}
