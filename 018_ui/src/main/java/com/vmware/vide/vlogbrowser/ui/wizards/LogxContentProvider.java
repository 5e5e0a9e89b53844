package com.vmware.vide.vlogbrowser.ui.wizards;

import com.vmware.vide.vlogbrowser.core.model.LogxFile;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * A content provider which is used to return a List<LogxFile> object as an
 * array of Object, which is the return type of a typical content provider.
 */
public class LogxContentProvider implements IStructuredContentProvider {

   /**
    * The viewer input must be a List<LogxFile>. The returned array is a snapshot, so later list
    * changes show only after a refresh or a new setInput().
    */
   public Object[] getElements(Object inputElement) {
      List<LogxFile> lxFiles = (List<LogxFile>) inputElement;
      return lxFiles.toArray();
   }

   public void dispose() {
      // Nothing to dispose
   }

   public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      // Nothing to do relative to input change
   }

}
