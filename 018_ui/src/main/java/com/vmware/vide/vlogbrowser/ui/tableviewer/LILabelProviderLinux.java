/*
 * Adapts the row colouring of LogItemLabelProvider to the per-cell ITableColorProvider interface,
 * so every column of a row gets the same group-based background.
 */
package com.vmware.vide.vlogbrowser.ui.tableviewer;

import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;

public class LILabelProviderLinux extends LogItemLabelProvider implements ITableLabelProvider, ITableColorProvider {

   public LILabelProviderLinux(LogFormat logFormat) {
      super(logFormat);
   }

   @Override
   public Color getBackground(Object element, int columnIndex) {
      // The cast assumes every table element is a LogItem.
      LogItem item = (LogItem) element;
      return getBackground(item);
   }
}
