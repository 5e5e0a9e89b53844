/*
 * Checked exception that carries, besides its message, a category string, a wrapped exception and
 * a MessageDialog type, which Utils.openDialog reads to show it. The wrapped exception is kept in
 * its own field and not passed to the superclass, so getCause() does not see it.
 */
package com.vmware.vide.project.utils;

import org.eclipse.jface.dialogs.MessageDialog;

public class VIDEProjectException extends Exception {
    public static final String CATEGORY_PROJECT_CREATION = "Project Creation";
    public static final String CATEGORY_IMPORT_WIZARD = "Import Wizard";
    public static final String CATEGORY_NEW_WIZARD = "New Wizard";
    public static final String CATEGORY_FILE_ACCESS = "File Access";
    public static final String CATEGORY_PATTERN_PARSER = "Pattern Parser";
    public static final String CATEGORY_PROJECT_NATURE = "Project Information";
    public static final String CATEGORY_EXECUTION = "Command Execution";
    public static final String CATEGORY_PROJECT_UPDATE = "Project Update";

    private static final long serialVersionUID = 1L;

    private String category;
    private Exception actualexception;
    private int messagedlg_type;

    public VIDEProjectException(final String category,
                    final String message,
                    final Exception e)
   {
      super(message);
      this.category = category;
      this.actualexception = e;
      // Defaults to ERROR; setMessgeDialogType can change it before the dialog is opened.
      this.messagedlg_type = MessageDialog.ERROR;
   }

    public String getCategory()
   {
      return this.category;
   }

    public int getMessageDialogType()
   {
      return this.messagedlg_type;
   }

    /**
     * Follows nested VIDEProjectException wrappers down to the first wrapped exception of another
     * type, or null. Example: a wrapper around a wrapper around an IOException returns the
     * IOException.
     */
    public Exception getActualException()
   {
      if ( actualexception != null) {
         Exception e = actualexception;
         if ( e instanceof VIDEProjectException) {
            return ((VIDEProjectException) e).getActualException();
         }
      }
      return actualexception;
   }

    public void setMessgeDialogType(final int type)
   {
      this.messagedlg_type = type;
   }
}
