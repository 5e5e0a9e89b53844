package com.vmware.vide.vlogbrowser.ui.wizards;

import com.vmware.vide.vlogbrowser.core.model.LogxFile;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Class to manage the editing of a LogxFile.
 * 
 * Used in the wizard for creating the list of .logx files to be created during
 * the log configuration process of the Log Analysis feature.
 */
public class LogxEditingSupport extends EditingSupport {

   /** The cell editor for this column */
   private CellEditor myCellEditor;

   /**
    * One of the LBNewWizardFinishPage COLUMN_* indexes. It decides both the editor and which
    * LogxFile field is read or written.
    */
   private int columnNum;

   /**
    * May be null, in which case no one is told about changes.
    */
   private Listener myEditListener;

   /**
    * One Event is reused for every notification. Only its type is set.
    */
   private Event setDataEvent;

   /**
    * Constructor, which creates the cell editor for the given column.
    * 
    * @param viewer
    *           The viewer to be edited
    * @param columnNum
    *           The column number to be edited
    * @param editListener
    *           Listener notified after a value is set; may be null
    */
   public LogxEditingSupport(ColumnViewer viewer, int columnNum,
            Listener editListener) {
      super(viewer);
      this.columnNum = columnNum;
      this.myEditListener = editListener;

      setDataEvent = new Event();
      setDataEvent.type = SWT.SetData;

      // Create the editors
      if ((columnNum == LBNewWizardFinishPage.COLUMN_CREATE)
               || (columnNum == LBNewWizardFinishPage.COLUMN_OPEN)) {
         // Checkbox columns use a CheckboxCellEditor with no parent control, so the value toggles
         // when the cell is activated.
         myCellEditor = new CheckboxCellEditor(null, SWT.CHECK | SWT.READ_ONLY);
      } else if ((columnNum == LBNewWizardFinishPage.COLUMN_FILE)) {
         // The viewer must be a TableViewer, or this cast fails.
         myCellEditor = new TextCellEditor(((TableViewer) viewer).getTable());
      } else {
         // Other columns get a read-only text editor
         myCellEditor = new TextCellEditor(((TableViewer) viewer).getTable(),
                  SWT.READ_ONLY);
      }
   }

   public LogxEditingSupport(ColumnViewer viewer, int columnNum) {
      this(viewer, columnNum, null);
   }

   /**
    * Receives a Boolean for the checkbox columns and text for the file name. Values for the host
    * column are ignored.
    */
   protected void setValue(Object tableItem, Object newValue) {
      LogxFile lxFile = (LogxFile) tableItem;
      if (columnNum == LBNewWizardFinishPage.COLUMN_CREATE) {
         lxFile.setCreateThisFile((Boolean) newValue);
      } else if (columnNum == LBNewWizardFinishPage.COLUMN_FILE) {
         lxFile.setLogxFileName(newValue.toString());
      } else if (columnNum == LBNewWizardFinishPage.COLUMN_OPEN) {
         lxFile.setOpenEditor((Boolean) newValue);
      }
      // The row is redrawn before the listener runs, so the status recheck sees and shows the new
      // value.
      getViewer().update(tableItem, null);
      if (myEditListener != null) {
         myEditListener.handleEvent(setDataEvent);
      }
   }

   protected Object getValue(Object tableItem) {
      LogxFile lxFile = (LogxFile) tableItem;
      if (columnNum == LBNewWizardFinishPage.COLUMN_CREATE) {
         return lxFile.isCreateThisFile();
      } else if (columnNum == LBNewWizardFinishPage.COLUMN_HOST) {
         // The host column shows the summary string. Its read-only editor keeps it from being
         // changed.
         return lxFile.toSummaryString();
      } else if (columnNum == LBNewWizardFinishPage.COLUMN_FILE) {
         return lxFile.getLogxFileName();
      } else if (columnNum == LBNewWizardFinishPage.COLUMN_OPEN) {
         return lxFile.isOpenEditor();
      }
      return null;
   }

   /**
    * When Create is unchecked the other columns are locked. When it is checked, the host column
    * still cannot change because its editor is read-only.
    */
   protected boolean canEdit(Object tableItem) {
      // Create is always editable; others cannot be edited if the
      // Create flag is unchecked.
      if (columnNum == LBNewWizardFinishPage.COLUMN_CREATE) {
         return true;
      }

      // If .logx file is not to be created, can't be edited
      boolean checked = ((LogxFile) tableItem).isCreateThisFile();
      if (!checked) {
         return false;
      }

      // All other columns are editable when the .logx file is to be created.
      return true;
   }

   protected CellEditor getCellEditor(Object tableItem) {
      return myCellEditor;
   }
}
