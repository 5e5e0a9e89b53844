/*
 * Preference page that edits the list of folders scanned for custom .logx template files. The
 * table is filled from the log browser manager's stored directory list when the page is built and
 * again on Restore Defaults. Its rows are written back to the manager as a string array only when
 * performOk runs. Add, Edit and Remove change only the table, and each ends with validatePage,
 * which enables Edit and Remove only while a row is selected.
 */
package com.vmware.vide.vlogbrowser.ui.preferences;

import com.vmware.vide.vlogbrowser.core.ILogBrowserManager;
import com.vmware.vide.vlogbrowser.core.LogBrowserPlugin;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LogBrowserPreferencePage extends PreferencePage implements
      IWorkbenchPreferencePage {
   
   private Table           fTable;
   
   private Button          fAdd;
   
   private Button          fEdit;
   
   private Button          fRemove;
   
   /**
    * Static, so all instances share it and the Add dialog reopens at the last folder chosen; null
    * until the first Add.
    */
   private static String lastBrowseDir;
   
   /**
    * Constructor
    */
   public LogBrowserPreferencePage() {
      setMessage("Log Browser");
      setTitle("Log Browser");
   }
   
   /* (non-Javadoc)
    * @see IWorkbenchPreferencePage#init(IWorkbench)
    */
   @Override
   public void init(IWorkbench workbench) {
      // nothing
   }
   
   @Override
   protected Control createContents(Composite parent) {
      
      Composite composite = new Composite(parent, SWT.NONE);
      
      GridLayout g1 = new GridLayout(2, false);
      g1.marginWidth = 0;
      g1.marginHeight = 0;
      composite.setLayout(g1);
      
      Label description = new Label(composite, SWT.WRAP);
      GridData data = new GridData();
      data.grabExcessHorizontalSpace = true;
      data.horizontalAlignment = GridData.FILL;
      data.widthHint = 400; // don't let description length force dialog to grow horizontally
      data.horizontalSpan = 2;
      description.setLayoutData(data);
      description.setText("Specify folders to scan for custom log template files (*.logx):");
      
      fTable = new Table(composite, SWT.FULL_SELECTION | SWT.BORDER);
      fTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
      fTable.setHeaderVisible(true);
      fTable.setLinesVisible(true);
      TableColumn tblclmnPath = new TableColumn(fTable, SWT.NONE);
      tblclmnPath.setWidth(400);
      tblclmnPath.setText("Path");
      
      Composite composite2 = new Composite(composite, SWT.NONE);
      composite2.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
      composite2.setBounds(0, 0, 64, 64);
      
      GridLayout g2 = new GridLayout(1, false);
      g2.marginWidth = 0;
      g2.marginHeight = 0;
      composite2.setLayout(g2);
      
      fAdd = new Button(composite2, SWT.NONE);
      GridData g3 = new GridData(GridData.FILL, SWT.CENTER, false, false, 1, 1);
      g3.widthHint = 100;
      fAdd.setLayoutData(g3);
      fAdd.setText("&Add...");
      
      fAdd.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            addFolder();
         }
      });
      
      fEdit = new Button(composite2, SWT.NONE);
      fEdit.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false, 1, 1));
      fEdit.setText("&Edit...");
      
      fEdit.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            editFolder();
         }
      });
      
      fRemove = new Button(composite2, SWT.NONE);
      fRemove.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false, 1, 1));
      fRemove.setText("&Remove");
      
      fRemove.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            removeFolder();
         }
      });
      
      // This empty label grabs the remaining vertical space, which keeps the three buttons packed
      // at the top of their column.
      Label label = new Label(composite2, SWT.NONE);
      label.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, false, true, 1, 1));
      
      // Rows are filled before validatePage, so the button states match row 0 being selected.
      initContents();
      validatePage();
      return composite;
   }
   
   private void initContents() {
      ILogBrowserManager manager = LogBrowserPlugin.getDefault().getLogBrowserManager();
      
      String[] dirs = manager.getCustomTemplateDirs();
      
      // A null list leaves the table empty, and validatePage then disables Edit and Remove.
      if (dirs == null)
         return;
      
      for (int i = 0; i < dirs.length; i++) {
         String dir = dirs[i];
         TableItem item = new TableItem(fTable, SWT.NONE);
         item.setText(dir);
      }
      
      // Selecting the first row means Edit and Remove start out enabled whenever any folder is
      // listed.
      if (fTable.getItemCount() > 0)
         fTable.setSelection(0);
   }
   
   private void validatePage() {
      // getSelectionIndex returns -1 when no row is selected, which leaves hasSelectedItem false.
      int selection = fTable.getSelectionIndex();
      boolean hasSelectedItem = false;
      
      if (selection >= 0)
         hasSelectedItem = true;
      
      // add should always be available
      fAdd.setEnabled(true);
      
      // edit and remove should only operate on selected item
      fEdit.setEnabled(hasSelectedItem);
      fRemove.setEnabled(hasSelectedItem);
   }
   
   /* (non-Javadoc)
    * @see PreferencePage#performDefaults()
    */
   @Override
   protected void performDefaults() {
      // Restore Defaults reloads whatever list the manager holds now rather than an empty list, so
      // any unsaved table edits are discarded.
      fTable.removeAll();
      initContents();
      validatePage();
   }
   
   /* (non-Javadoc)
    * @see PreferencePage#performOk()
    */
   @Override
   public boolean performOk() {
      
      // Rows are copied in display order. An empty table stores an empty array, not null.
      int nItems = fTable.getItemCount();
      
      String[] dirs = new String[nItems];
      
      for (int i = 0; i < dirs.length; i++) {
         TableItem item = fTable.getItem(i);
         dirs[i] = item.getText();
      }
      
      LogBrowserPlugin.getDefault().getLogBrowserManager().setCustomTemplateDirs(dirs);
      
      // PreferencePage.performOk returns true, which lets the dialog close.
      return super.performOk();
   }
   
   private void addFolder() {
      
      // Lazy setup on the first Add. For example, a workspace at a/b/ws starts the dialog in a/b.
      if (lastBrowseDir == null) {
         // Initialize lastBrowseDir to the parent folder of our current Workspace
         IPath workspaceLoc = ResourcesPlugin.getWorkspace().getRoot().getLocation();
         lastBrowseDir = workspaceLoc.removeLastSegments(1).toOSString();
      }
      
      DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
      dialog.setText("Add Folder");
      
      dialog.setFilterPath(lastBrowseDir);
      
      String result = dialog.open();
      
      // A null result means the dialog was cancelled, and the table is left unchanged.
      if (result == null)
         return;
      
      // Nothing checks for duplicates, so choosing a folder that is already listed adds a second
      // row.
      TableItem item = new TableItem(fTable, SWT.NONE);
      item.setText(result);
      fTable.setSelection(item);
      lastBrowseDir = result;
      
      validatePage();
   }
   
   private void editFolder() {
      // The table is created without SWT.MULTI, so at most one row is selected; an empty selection
      // returns early.
      TableItem[] selection = fTable.getSelection();
      if (selection.length == 0)
         return;
      
      TableItem item = selection[0];
      
      String dir = item.getText();
      DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
      dialog.setFilterPath(dir);
      dialog.setText("Edit Folder");
      
      String result = dialog.open();
      
      // If the dialog is cancelled, the row keeps its old path.
      if (result != null)
         item.setText(result);
      
      validatePage();
   }
   
   private void removeFolder() {
      int selection = fTable.getSelectionIndex();
      
      if (selection < 0)
         // there is no selected item to remove
         return;
      
      fTable.remove(selection);
      
      // After removing the last row the selection moves up one. For example, with 3 rows, removing
      // index 2 leaves 2 rows and selects index 1. Removing the only row gives -1, so nothing is
      // selected and validatePage disables Edit and Remove.
      if (selection >= fTable.getItemCount()) {
         selection = fTable.getItemCount() - 1;
      }
      
      if (selection >= 0 && selection < fTable.getItemCount()) {
         fTable.setSelection(selection);
      }
      
      validatePage();
   }
}
