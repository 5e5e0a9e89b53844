/*
 * Builds the keyword table and its Add and Remove buttons in the given composite, and wires the
 * JFace viewer to the HighlightElementList. setInput registers the inner content provider as a
 * listener on the list. The buttons and the cell modifier only change the list, and the list calls
 * back into the provider, which adds, removes or redraws rows and resets the selection. Columns,
 * cell editors and label lookups are all indexed by ColumnNames ordinals. The table has to be
 * created before the viewer, and the providers have to be set before setInput.
 */
package com.vmware.vide.vlogbrowser.ui.dialogs.highlight;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColorCellEditor;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Table that contains a list of keywords chosen by the user which can be
 * highlighted from the current file or the current filter.
 */
public class HighlightTableViewer {
   // ///////////////////////////////////////////
   // MEMBERS /////////////////////////////////
   private Table table;
   /**
    * The JFace viewer wraps the table above and owns its providers, editors and modifier.
    */
   private TableViewer tableViewer;
   /**
    * This list is shared with the dialog, which reads it back to highlight or save.
    */
   private HighlightElementList elementList;

   // ///////////////////////////////////////////
   // CONSTRUCTORS ///////////////////////////
   public HighlightTableViewer(Composite parent, HighlightElementList highlightElementList) {
      // Must be set before addChildControls, because setInput and the button handlers use it.
      elementList = highlightElementList;
      addChildControls(parent);
   }

   private void addChildControls(Composite composite) {
      GridData gridData = new GridData(GridData.FILL_BOTH);
      composite.setLayoutData(gridData);

      // Four columns: the table spans three and the button composite takes the fourth.
      GridLayout layout = new GridLayout(4, false);
      layout.marginWidth = 4;
      composite.setLayout(layout);

      // Create the Table
      createTable(composite);

      // Create the Table Viewer
      createTableViewer();

      // Content Provider
      tableViewer.setContentProvider(new HighlightContentProvider());

      // Label Provider
      tableViewer.setLabelProvider(new HighlightLabelProvider());

      // Input
      tableViewer.setInput(elementList);

      // create Add and Remove Buttons
      createButtons(composite);
   }

   // create the Table
   private void createTable(Composite parent) {
      // SINGLE allows at most one selected row, which matches the Remove handler taking only the
      // first selected element.
      int style =
            SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.HIDE_SELECTION
                  | SWT.FULL_SELECTION;
      table = new Table(parent, style);

      GridData gridData = new GridData(GridData.FILL_BOTH);
      gridData.grabExcessVerticalSpace = true;
      gridData.horizontalSpan = 3;
      table.setLayoutData(gridData);

      table.setLinesVisible(false);
      table.setHeaderVisible(true);

      // This unlabeled narrow column shows the enable check image. Column order must follow the
      // ordinals ENABLE=0, KEYWORD=1, COLOR=2.
      TableColumn column = new TableColumn(table, SWT.LEAD);
      column.setWidth(14);

      // Table column header
      column = new TableColumn(table, SWT.LEAD);
      column.setText(HighlightTableViewer.ColumnNames.KEYWORD.toString());
      column.setWidth(180);
      // Table column header
      column = new TableColumn(table, SWT.LEAD);
      column.setText(HighlightTableViewer.ColumnNames.COLOR.toString());
      column.setWidth(130);
   }

   private void createTableViewer() {
      // Hash lookup speeds up finding the table item for an element in add, remove and update.
      tableViewer = new TableViewer(table);
      tableViewer.setUseHashlookup(true);
      // These are the property strings the cell modifier compares against.
      tableViewer.setColumnProperties(HighlightTableViewer.ColumnNames.getArray());

      // Create the cell editors
      CellEditor[] cellEditors =
            new CellEditor[HighlightTableViewer.ColumnNames.values().length];

      CellEditor checkboxCellEditor;
      checkboxCellEditor = new CheckboxCellEditor(table);
      // Each editor is placed at its column's ordinal, so the array lines up with the table
      // columns.
      cellEditors[HighlightTableViewer.ColumnNames.ENABLE.ordinal()] = checkboxCellEditor;

      TextCellEditor textCellEditor;
      // The text editor's control is limited to 60 characters of keyword input.
      textCellEditor = new TextCellEditor(table);
      ((Text) textCellEditor.getControl()).setTextLimit(60);
      cellEditors[HighlightTableViewer.ColumnNames.KEYWORD.ordinal()] = textCellEditor;

      ColorCellEditor colorCellEditor;
      // The color editor yields RGB values, which the modifier casts.
      colorCellEditor = new ColorCellEditor(table);
      cellEditors[HighlightTableViewer.ColumnNames.COLOR.ordinal()] = colorCellEditor;

      tableViewer.setCellEditors(cellEditors);

      // The modifier gets this viewer so it can reach the element list.
      tableViewer.setCellModifier(new HighlightCellModifier(this));
   }

   // Create "Add" and "Remove" button Widgets
   private void createButtons(Composite parent) {
      Composite composite = new Composite(parent, SWT.TOP);

      // The buttons sit centered and top-aligned in the fourth grid column.
      GridData gridData = new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 1);
      composite.setLayoutData(gridData);

      GridLayout layout = new GridLayout();
      composite.setLayout(layout);

      Button add = new Button(composite, SWT.PUSH);
      add.setText("Add"); //$NON-NLS-1$
      gridData = new GridData();
      gridData.widthHint = 80;
      add.setLayoutData(gridData);
      add.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            // No viewer call is needed: the list notifies the content provider, which adds the row
            // and selects it.
            elementList.createElement();
         }
      });

      Button remove = new Button(composite, SWT.PUSH);
      remove.setText("Remove"); //$NON-NLS-1$
      gridData = new GridData();
      gridData.widthHint = 80;
      remove.setLayoutData(gridData);
      remove.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            HighlightElement element =
                  (HighlightElement) ((IStructuredSelection) tableViewer.getSelection())
                        .getFirstElement();

            // With nothing selected, getFirstElement gives null and the click does nothing.
            if (element != null) {
               elementList.removeElement(element);
            }
         }
      });
   }

   // ///////////////////////////////////////////
   // PUBLIC METHODS //////////////////////////
   public HighlightElementList getElementList() {
      return elementList;
   }

   /**
    * Clean up any resources used by this widget.
    */
   public void dispose() {
      // Disposing the label provider frees the colors it cached for the Color column.
      tableViewer.getLabelProvider().dispose();
   }

   // ---------------------------------------------------------------------------------------
   // ---------------------- INNER CLASS : HighlightContentProvider ---------------------
   // ---------------------------------------------------------------------------------------
   /**
    * The content provider used by the Table Viewer of keywords
    */
   class HighlightContentProvider implements IStructuredContentProvider, IHighlightListViewer {

      /**
       *@see org.eclipse.jface.viewers.IContentProvider#inputChanged( org.eclipse.jface.viewers.Viewer, java.lang.Object,
       *      java.lang.Object)
       */
      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
         // On the first setInput, oldInput is null, so only registration happens.
         if (newInput != null) {
            ((HighlightElementList) newInput).addChangeListener(this);
         }
         if (oldInput != null) {
            ((HighlightElementList) oldInput).removeChangeListener(this);
         }
      }

      /**
       *@see org.eclipse.jface.viewers.IStructuredContentProvider#getElements (java.lang.Object)
       */
      @Override
      public Object[] getElements(Object parent) {
         // The parent argument is ignored; the field is the same object passed to setInput.
         return elementList.getElements().toArray();
      }

      /**
       *@see org.eclipse.jface.viewers.IContentProvider#dispose()
       */
      @Override
      public void dispose() {
         // Unregisters from the field list, which is the current input.
         elementList.removeChangeListener(this);
      }

      /**
       *@see com.vmware.vide.vlogbrowser.ui.dialogs.highlight.IHighlightListViewer#addHighlightElement
       *      (com.vmware.vide.vlogbrowser.ui.dialogs.highlight.HighlightElement)
       */
      @Override
      public void addHighlightElement(HighlightElement element) {
         tableViewer.add(element);
         // The new row becomes selected, so a freshly added empty entry is highlighted.
         setSelection(element);
      }

      /**
       *@see com.vmware.vide.vlogbrowser.ui.dialogs.highlight.IHighlightListViewer#removeHighlightElement (com.vmware.vide.vlogbrowser.ui.dialogs.highlight.HighlightElement)
       */
      @Override
      public void removeHighlightElement(HighlightElement element) {
         tableViewer.remove(element);
         // After removal, the last remaining entry is selected, or nothing if the list is empty.
         // For example, removing the second of three rows selects the third.
         setSelection(elementList.getLastElement());
      }

      /**
       *@see com.vmware.vide.vlogbrowser.ui.dialogs.highlight.IHighlightListViewer#updateHighlightElement (com.vmware.vide.vlogbrowser.ui.dialogs.highlight.HighlightElement)
       */
      @Override
      public void updateHighlightElement(HighlightElement element) {
         // A null property array makes the viewer redraw every column of this row.
         tableViewer.update(element, null);
         setSelection(null);
      }

      private void setSelection(HighlightElement element) {
         if (element != null) {
            tableViewer.setSelection(new StructuredSelection(element));
         } else {
            tableViewer.setSelection(new StructuredSelection());
         }
         // The whole table is refreshed after every selection change, so all rows are read again
         // from the list.
         tableViewer.refresh();
      }
   }

   // ---------------------------------------------------------------------------------------
   // ---------------------------------- INNER ENUM : ColumnNames ---------------------------
   // ---------------------------------------------------------------------------------------
   /**
    * The Columns of the table
    */
   public enum ColumnNames {
      /**
       * Declaration order sets the ordinals used as column indices.
       */
      ENABLE, KEYWORD, COLOR;

      public static String[] getArray() {
         // The order here must match the ordinals and the table's column order.
         return new String[] { ENABLE.toString(), KEYWORD.toString(), COLOR.toString() };
      }

      @Override
      public String toString() {
         String name = name();
         // "KEYWORD" becomes "Keyword". These strings serve as both column headers and
         // cell-modifier property keys, so renaming a constant changes both.
         return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
      }
   }
}
