/*
 * Feeds rows to a virtual TableViewer on demand. When the table needs row N, updateElement takes
 * item N from the filtered list given as input and passes it back through replace.
 */
package com.vmware.vide.vlogbrowser.ui.tableviewer;

import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.util.IFilteredList;

import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * This class is a trivial lazy implementation of a content provider.
 * 
 */
public class LogContentProvider implements ILazyContentProvider {

   private TableViewer viewer;

   private IFilteredList<LogItem> filterList;

   public LogContentProvider() {
   }

   @Override
   public void dispose() {
   }

   /**
    * The viewer must be a TableViewer and the input an IFilteredList of LogItem. inputChanged must
    * run before any updateElement call.
    */
   @SuppressWarnings("unchecked")
   @Override
   public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      this.viewer = (TableViewer) viewer;
      filterList = (IFilteredList<LogItem>) newInput;
   }

   @Override
   public void updateElement(int index) {
      viewer.replace(filterList.get(index), index);
   }
}
