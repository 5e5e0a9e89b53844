/*
 * Supplies the text, images and colour for table rows that each hold a LogxFile. Column 0 shows a
 * checked or unchecked image for whether the file is to be created, and column 3 one for whether
 * an editor opens, both only when its log files exist. Column 1 shows a summary and column 2 the
 * file name; rows whose log files are missing are drawn in red.
 */
package com.vmware.vide.vlogbrowser.ui.wizards;

import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.ui.LogBrowserUiPlugin;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class LogxLabelProvider extends ColumnLabelProvider implements
      ITableLabelProvider {

   @Override
   public Image getColumnImage(Object element, int columnIndex) {
      // Any element that is not a LogxFile makes this cast throw ClassCastException.
      LogxFile lxFile = (LogxFile) element;

      // When log files are missing no image is returned, so both checkbox columns stay blank.
      if (lxFile.logFilesExist()) {
         if (columnIndex == 0) {
            if (lxFile.isCreateThisFile())
               return LogBrowserUiPlugin.getDefault().getImage(
                     "/icons/checked.png");
            else
               return LogBrowserUiPlugin.getDefault().getImage(
                     "/icons/unchecked.png");
         } else if (columnIndex == 3) {
            if (lxFile.isOpenEditor())
               return LogBrowserUiPlugin.getDefault().getImage(
                     "/icons/checked.png");
            else
               return LogBrowserUiPlugin.getDefault().getImage(
                     "/icons/unchecked.png");
         }
      }
      return null;
   }

   @Override
   public String getColumnText(Object element, int columnIndex) {
      LogxFile lxFile = (LogxFile) element;
      switch (columnIndex) {
      case 0:
         // Columns 0 and 3 show only images, so their text is empty.
         return "";
      case 1:
         return lxFile.toSummaryString();
      case 2:
         return lxFile.getLogxFileName();
      case 3:
         return "";
      }
      // Any column index outside 0 to 3 also gets empty text.
      return "";
   }

   @Override
   public Color getForeground(Object element) {
      LogxFile lxFile = (LogxFile) element;
      // Entries whose log files are missing are shown in red
      if (!lxFile.logFilesExist()) {
         return Display.getDefault().getSystemColor(SWT.COLOR_RED);
      }
      // Other rows keep the default foreground from ColumnLabelProvider.
      return super.getForeground(element);
   }

}
