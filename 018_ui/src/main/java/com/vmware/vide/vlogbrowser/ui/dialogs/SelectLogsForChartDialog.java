/*
 * Shows a dialog listing log files as checkable table rows so the user can choose which ones
 * appear in the activity graph. Each row starts checked when the chart controller reports that
 * file is already on the chart, and a map from row to file turns the checked rows back into
 * ILogFile objects. Select All and Deselect All toggle every row, and OK passes the checked files
 * to the controller to rebuild the chart before closing.
 */
package com.vmware.vide.vlogbrowser.ui.dialogs;

import com.vmware.vide.vlogbrowser.core.chart.ILogFile;
import com.vmware.vide.vlogbrowser.ui.chart.LogChartController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class SelectLogsForChartDialog extends Dialog {

   private static final String OPEN_BTN_LABEL = "OK";
   private static final String CLOSE_ALIAS_LABEL = "Cancel";
   /**
    * A client ID, so the base dialog's OK handling is bypassed and buttonPressed alone decides
    * what the confirm button does.
    */
   private final static int OPEN_BTN_ID = IDialogConstants.CLIENT_ID + 1;
   private Table dialogTable;
   List<ILogFile> listLogFile;
   LogChartController logChartContainer;
   /**
    * Maps each table row to the log file it shows; rows are never removed, so every row has an
    * entry.
    */
   private HashMap<TableItem, ILogFile> mapTableItemEditor;
   private GridData fgridData;

   public SelectLogsForChartDialog(Shell parentShell, LogChartController logChartContainer, List<ILogFile> listLogFile) {
      super(parentShell);
      this.logChartContainer = logChartContainer;
      this.listLogFile = listLogFile;
      this.mapTableItemEditor = new HashMap<TableItem, ILogFile>();
      // Sets standard dialog trim plus a resizable border for the shell this dialog creates.
      this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite composite = (Composite) super.createDialogArea(parent);
      GridLayout gridLayout = new GridLayout(2, false);
      gridLayout.marginWidth = 12;
      gridLayout.marginHeight = 12;
      composite.setLayout(gridLayout);
      Label message = new Label(composite, SWT.NONE);
      message.setText("Select log files to show in activity graph:");
      GridData gridData = new GridData();
      gridData.horizontalSpan = 2;
      gridData.grabExcessHorizontalSpace = true;
      message.setLayoutData(gridData);
      dialogTable = new Table(composite, SWT.CHECK | SWT.BORDER);
      fgridData = new GridData();
      fgridData.verticalAlignment = GridData.FILL;
      fgridData.horizontalAlignment = GridData.FILL;
      fgridData.grabExcessHorizontalSpace = true;
      fgridData.minimumWidth = 250;
      // Gives the table a starting height of 200 and a minimum width of 250 while letting it fill
      // the remaining width.
      fgridData.heightHint = 200;
      dialogTable.setLayoutData(fgridData);

      Composite comp2 = new Composite(composite, SWT.NONE);
      comp2.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
      GridLayout gl_composite = new GridLayout(1, false);
      gl_composite.marginWidth = 0;
      gl_composite.marginHeight = 0;
      comp2.setLayout(gl_composite);

      //select all  button
      Button selectAll = new Button(comp2, SWT.NONE);
      selectAll.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            selectAll(true);
         }
      });
      selectAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      selectAll.setText("Select &All");

      //de-select all  button
      Button deselectAll = new Button(comp2, SWT.NONE);
      deselectAll.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            selectAll(false);
         }
      });
      deselectAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      deselectAll.setText("&Deselect All");
      Label vfiller = new Label(comp2, SWT.NONE);
      // Takes the spare vertical space in the button column so the two buttons stay at the top
      // beside the table.
      vfiller.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));

      for (ILogFile logFile : listLogFile) {
         TableItem item = new TableItem(dialogTable, SWT.NONE);
         item.setText(logFile.getName());
         // Pre-checks rows for files the controller already shows, so pressing OK without changes
         // rebuilds the chart with the same files.
         item.setChecked(logChartContainer.isLogOpenedOnChart(logFile));
         mapTableItemEditor.put(item, logFile);
      }
      return composite;
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Add Log File(s) to Graph");
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      this.createButton(parent, OPEN_BTN_ID, OPEN_BTN_LABEL, true);
      // The Cancel button uses CLOSE_ID, so buttonPressed maps that ID to cancel behaviour.
      this.createButton(parent, IDialogConstants.CLOSE_ID, CLOSE_ALIAS_LABEL, false);
   }

   @Override
   protected void buttonPressed(int buttonType) {

      // The base buttonPressed is never called, so any ID not handled here does nothing.
      if (buttonType == IDialogConstants.CANCEL_ID) {
         super.cancelPressed();
      } else if (buttonType == IDialogConstants.CLOSE_ID) {
         super.cancelPressed();
      } else if (buttonType == OPEN_BTN_ID) {
         List<ILogFile> listSelectedLogFiles = new ArrayList<ILogFile>();
         TableItem[] tableItem = dialogTable.getItems();

         // Collects checked files in table order, which matches the order of the list passed to
         // the constructor; an empty selection still reaches buildChart as an empty list.
         for (TableItem item : tableItem) {
            if (item.getChecked()) {
               ILogFile logFile = mapTableItemEditor.get(item);
               listSelectedLogFiles.add(logFile);
            }
         }
         logChartContainer.buildChart(listSelectedLogFiles);
         super.close();
      }
      return;
   }

   /**
    * Only changes the check marks; nothing reaches the chart until OK is pressed.
    */
   private void selectAll(boolean flag) {
      TableItem[] items = dialogTable.getItems();
      for (int i = 0; i < items.length; i++) {
         TableItem item = items[i];
         item.setChecked(flag);
      }
   }
}
