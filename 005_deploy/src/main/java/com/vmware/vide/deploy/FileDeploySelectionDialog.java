/*
 * List dialog offering the stored file deploy operations by name; after OK it keeps the first
 * selected element as the chosen operation.
 */
package com.vmware.vide.deploy;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Lets the user pick one of the workspace deploy operations.
 */
public class FileDeploySelectionDialog extends ListDialog {

   private FileDeployExportData operationData;

   public FileDeploySelectionDialog(Shell parent) {
      super(parent);
      setTitle("Select File Deploy Operation");
      setMessage("Select a file deploy operation to copy:");
      setContentProvider(ArrayContentProvider.getInstance());
      setLabelProvider(new LabelProvider() {
         @Override
         public String getText(Object element) {
            // Casts each element to FileDeployExportData, so every reader given as input must be
            // of that class.
            return ((FileDeployExportData) element).getName();
         }
      });
      // The input is read once, when the dialog is built, so operations saved while it is open do
      // not appear.
      setInput(new FileDeployOperationsDatabase().getAllFileDeployExportDataReaders());
   }

   @Override
   protected void okPressed() {
      super.okPressed();
      Object[] result = getResult();
      // super.okPressed sets the result, so it is read afterwards; a null or empty result leaves
      // null, and Cancel leaves the field unchanged.
      operationData = (result != null && result.length > 0) ? (FileDeployExportData) result[0] : null;
   }

   /**
    * The chosen operation, or null when nothing was chosen.
    */
   public FileDeployExportData getOperationData() {
      return operationData;
   }
}
