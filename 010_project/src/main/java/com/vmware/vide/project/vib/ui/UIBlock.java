/*
 * Builds one labeled input for a single VIBProperty on a form page and keeps the widget, the
 * property and the page's dirty state in step. The constructor picks a checkbox, a list table with
 * Add/Edit/Delete buttons, a multi-line text or a single-line text, based on the property's flags.
 * Each user edit is pushed into the property, the owner page is marked dirty and the editor fires
 * a property change; refresh copies values back the other way and marks the page clean. List rows
 * are edited through the inner dialog, which writes into the property's list of maps and then has
 * the XML regenerated through updateListItemsInXML. Text input is checked against the property's
 * input format, and errors go to the message manager and to the owner's error set.
 */
package com.vmware.vide.project.vib.ui;

import com.vmware.vide.project.vib.VIBFileInfo;
import com.vmware.vide.project.vib.VIBProperty;
import com.vmware.vide.vxmleditor.Schema;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class UIBlock {

   private FormToolkit toolkit;
   private Composite parent;
   private IMessageManager mmanager;
   private VIBProperty property;
   private Text textwidget;
   private Button checkbuttonwidget;
   private Table elementTable;
   private TableViewer tableViewer;
   /**
    * Page that receives the dirty flag and error tracking, and the route to the editor for change
    * notifications.
    */
   private IVIBFormPage owner;

   /**
    * Dialog modes: ADD inserts a new element after the selected row, and EDIT replaces the
    * selected row.
    */
   private static final int ADD_BUTTON = 1;
   private static final int EDIT_BUTTON = 2;
   private static final int INDENT_SIZE = 15;
   /**
    * Widget data key under which each attribute text box keeps its attribute name.
    */
   private static final String ATTRBUTE_KEY = "ATTRIBUTE_KEY";

   /**
    * Widgets are created in parent immediately. The checkbox flag is tested before the listbox
    * flag, which is tested before the multi-text flag; any other property gets a single-line text.
    */
   public UIBlock (IVIBFormPage owner, FormToolkit toolkit, Composite parent,
         IMessageManager mmanager, VIBProperty property) {
      this.owner = owner;
      this.toolkit = toolkit;
      this.parent = parent;
      this.mmanager = mmanager;
      this.property = property;

      if (property.isCheckBoxWidget()) {
         createCheckBoxField();
      } else if (property.isListbox()) {
         createListBox();
      } else if (property.isMultiTextWidget()) {
         createMultiTextField();
      } else {
         createTextField();
      }
   }

   /**
    * Runs only when the property accepts vibfile; otherwise nothing changes. A null value becomes
    * "", which shows as empty text and as an unchecked box, because parseBoolean("") is false.
    */
   public void refresh (VIBFileInfo vibfile) {
      if (property.isValidVibFileInfo(vibfile)) {
         String value =
               property.getPropertyValue() == null ? "" : property
                     .getPropertyValue();
         if (property.isCheckBoxWidget()) {
            checkbuttonwidget.setSelection(Boolean.parseBoolean(value));
         } else if (property.isListbox()) {
            // The list path reloads rows and reports the page clean; the early return skips the
            // value push below.
            loadTable();
            owner.setDirty(false);
            owner.getVIBEditor().firePropertyChange();
            return;
         } else{
           textwidget.setText(value);
         }
         // For text widgets, setText has already fired the modify listener, which marked the page
         // dirty. The clean flag set after this undoes that, because the widget now mirrors the
         // stored value.
         property.valueChagned(value);
         owner.setDirty(false);
         owner.getVIBEditor().firePropertyChange();
      }
   }

   /**
    * The label takes one grid column and the text spans two, which together match the checkbox's
    * span of three.
    */
   private void createTextField () {
      final Label label =
            toolkit.createLabel(parent, property.getTitle() + ":");
      label.setToolTipText(property.getDescription());
      textwidget =
            toolkit.createText(parent, property.getPropertyValue(), SWT.BORDER
                  | SWT.SINGLE);
      GridData gd = new GridData(SWT.FILL);
      gd.horizontalAlignment = GridData.FILL;
      gd.grabExcessHorizontalSpace = true;
      gd.horizontalSpan = 2;
      textwidget.setLayoutData(gd);
      textwidget.setData(property);
      final String inputformat = property.getInputFormat();
      // Validates the initial value, so a stored value that breaks the format is flagged as soon
      // as the page is built.
      verifyText(label, textwidget.getText(), inputformat);
      // Each modification revalidates the text, pushes it into the property and marks the page
      // dirty. The tooltip then shows the full current text.
      textwidget.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText (ModifyEvent e) {
            String textvalue = textwidget.getText();
            verifyText(label, textvalue, inputformat);
            property.valueChagned(textvalue);
            owner.setDirty(true);
            owner.getVIBEditor().firePropertyChange();
            textwidget.setToolTipText(textvalue);
         }
      });
      textwidget.setToolTipText(property.getPropertyValue());
   }

   /**
    * Follows the same flow as the single-line field, but uses a scrolling multi-line text. The
    * label and the text each span four rows, and the height hint is four line heights.
    */
   private void createMultiTextField () {
      final Label label =
            toolkit.createLabel(parent, property.getTitle() + ":");
      GridData gd = new GridData(SWT.FILL);
      gd.verticalSpan = 4;
      label.setLayoutData(gd);
      label.setToolTipText(property.getDescription());
      textwidget =
            toolkit.createText(parent, property.getPropertyValue(),
                  SWT.V_SCROLL | SWT.H_SCROLL
                        | SWT.MULTI);
      gd = new GridData(SWT.FILL);
      gd.horizontalAlignment = GridData.FILL;
      gd.horizontalSpan = 2;
      gd.verticalSpan = 4;
      gd.heightHint = textwidget.getLineHeight() * 4;
      textwidget.setLayoutData(gd);
      textwidget.setData(property);
      final String inputformat = property.getInputFormat();
      verifyText(label, textwidget.getText(), inputformat);
      textwidget.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText (ModifyEvent e) {
            String textvalue = textwidget.getText();
            verifyText(label, textvalue, inputformat);
            property.valueChagned(textvalue);
            owner.setDirty(true);
            owner.getVIBEditor().firePropertyChange();
            textwidget.setToolTipText(textvalue);
         }
      });
      textwidget.setToolTipText(property.getPropertyValue());
   }

   /**
    * Builds a table of the property's list elements with Add, Edit and Delete buttons. Edit and
    * Delete start disabled and are switched on by the table's selection listener.
    */
   private void createListBox () {
      final Label label =
            toolkit.createLabel(parent, property.getTitle() + ":");
      label.setToolTipText(property.getDescription());
      elementTable = toolkit.createTable(parent, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
      GridData gd = new GridData(SWT.FILL);
      gd.horizontalSpan = 1;
      gd.verticalSpan = 3;
      gd.horizontalAlignment = GridData.FILL;
      gd.grabExcessHorizontalSpace = true;
      // The height hint is three rows tall.
      gd.heightHint = elementTable.getItemHeight() * 3;
      label.setLayoutData(gd);
      elementTable.setLayoutData(gd);
      elementTable.setHeaderVisible(false);
      createTableViewer(elementTable);

      GridData buttonGrid = new GridData(SWT.FILL);
      buttonGrid.horizontalSpan = 1;
      buttonGrid.horizontalAlignment = SWT.RIGHT;
      buttonGrid.grabExcessHorizontalSpace = false;

      final Button bAdd = new Button(parent, SWT.MAX);
      bAdd.setText("Add");
      bAdd.setLayoutData(buttonGrid);
      bAdd.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected (SelectionEvent e) {
            // Add passes the current selection index, which is -1 when nothing is selected. The
            // new element therefore goes after the selected row, or to position 0 when there is no
            // selection.
            popUpDialog dialog =
                  new popUpDialog(parent.getShell(),
                        elementTable.getSelectionIndex(), ADD_BUTTON);
            dialog.open();
         }
      });

      final Button bEdit = new Button(parent, SWT.MAX);
      bEdit.setText("Edit");
      bEdit.setEnabled(false);
      bEdit.setLayoutData(buttonGrid);

      final Button bDelete = new Button(parent, SWT.MAX);
      bDelete.setText("Delete");
      bDelete.setLayoutData(buttonGrid);
      bDelete.setEnabled(false);

      bEdit.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected (SelectionEvent e) {

            // Edit is enabled only when exactly one row is selected, so selectedIndex names that
            // row. The selection is set again afterwards because loadTable clears and refills the
            // table.
            int selectedIndex = elementTable.getSelectionIndex();
            popUpDialog dialog =
                  new popUpDialog(parent.getShell(), selectedIndex, EDIT_BUTTON);
            dialog.open();
            elementTable.setSelection(selectedIndex);
         }
      });

      bDelete.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected (SelectionEvent e) {
            MessageBox userConfirmationbox =
                  new MessageBox(parent.getShell(), SWT.OK
                        | SWT.CANCEL);
            userConfirmationbox
                  .setMessage("Are you sure you want to remove the item?");
            userConfirmationbox.setText("Remove " + property.getTitle());
            int userconfirmation = userConfirmationbox.open();

            // Only OK removes rows; Cancel or closing the box leaves the table and the list
            // untouched.
            if (userconfirmation == SWT.OK) {
               int selectionIndices[] = elementTable.getSelectionIndices();
               elementTable.remove(selectionIndices);

               // Walks the indices from the end so that, with ascending indices, each removal
               // leaves the remaining positions valid. For example, with {1,3} selected, removing
               // 3 and then 1 hits both rows, whereas removing 1 first would shift old row 3 to
               // position 2.
               for (int i = selectionIndices.length - 1; i > -1; i--) {
                  property.getListElements().remove(selectionIndices[i]);
               }
               updateListItemsInXML();

               // No rows are selected after the removal, so both buttons are disabled.
               bEdit.setEnabled(false);
               bDelete.setEnabled(false);

            }
         }
      });

      elementTable.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected (SelectionEvent e) {
            // One selected row enables Edit and Delete. Several rows enable only Delete, because
            // the dialog edits a single element. No selection disables both.
            if (elementTable.getSelectionCount() == 1) {
               bEdit.setEnabled(true);
               bDelete.setEnabled(true);
            } else if (elementTable.getSelectionCount() == 0) {
               bEdit.setEnabled(false);
               bDelete.setEnabled(false);
            } else {
               bDelete.setEnabled(true);
               bEdit.setEnabled(false);
            }
         }
      });
      loadTable();

   }

   /**
    * Clears the table and adds one row per list element, showing the element's "::XMLTAGVALUE::"
    * entry, so table row i corresponds to list element i. A null list leaves the table empty.
    */
   private void loadTable () {
      elementTable.removeAll();
      List<Map<String, String>> elemetsTableList = property.getListElements();
      if (elemetsTableList != null) {
         for (Map<String, String> element : elemetsTableList) {
            String elementValue = element.get("::XMLTAGVALUE::");
            tableViewer.add(elementValue);
         }
      }
   }

   /**
    * Modal dialog for adding or editing one list element. It shows a text for the element's tag
    * value plus one text per attribute returned by getAttributeList. On OK the values go into a
    * map that is inserted into, or replaces an entry in, the property's list.
    */
   public class popUpDialog extends Dialog {
      String value;
      Text text;
      Text attributesTextboxes[];
      Label attributeKeyLabels[];
      int index;
      int buttonType;
      Map<String, String> selectedElementvalues;
      List<Schema.Elem> possibleListofAttributes;

      /**
       * When index > -1, the selected element's map and tag value are read up front; when index is
       * -1, both stay null. The attribute list is fetched once per dialog.
       */
      popUpDialog (Shell parentShell, int index, int buttonType) {
         super(parentShell);
         this.index = index;
         if (index > -1) {
            selectedElementvalues =
                  property.getListElements().get(index);
            value = selectedElementvalues.get("::XMLTAGVALUE::");
         }
         possibleListofAttributes =
               property.getVIBFile().getAttributeList(property);
         this.buttonType = buttonType;
      }

      @Override
      protected Control createDialogArea (Composite parent) {

         Composite composite = (Composite) super.createDialogArea(parent);
         GridData gd = new GridData(GridData.FILL_BOTH);
         gd.verticalIndent = 5;
         gd.horizontalIndent = 5;
         composite.setLayoutData(gd);
         // The grid has three equal columns: a title row across all three, then an indented "Enter
         // a value:" label next to a two-column text, then one label/text pair per attribute.
         composite.setLayout(new GridLayout(3, true));

         Label descr = new Label(composite, SWT.NONE);
         gd = new GridData(GridData.FILL_HORIZONTAL);
         gd.horizontalSpan = 3;
         gd.horizontalAlignment = GridData.FILL;
         descr.setLayoutData(gd);
         descr.setText(property.getTitle());

         descr = new Label(composite, SWT.NONE);
         gd = new GridData(GridData.FILL_HORIZONTAL);
         gd.horizontalSpan = 1;
         gd.horizontalAlignment = GridData.FILL;
         descr.setLayoutData(gd);

         // This GridData replaces the one set just above, so the indented layout is the one that
         // takes effect.
         gd = new GridData(GridData.FILL_HORIZONTAL);
         gd.horizontalSpan = 1;
         gd.horizontalAlignment = GridData.FILL;
         gd.horizontalIndent = INDENT_SIZE;
         descr.setLayoutData(gd);
         descr.setText("Enter a value:");

         text = new Text(composite, SWT.BORDER);
         gd = new GridData(GridData.FILL_HORIZONTAL);
         gd.horizontalSpan = 2;
         gd.horizontalAlignment = GridData.FILL;
         text.setLayoutData(gd);
         text.setToolTipText(property.getTitle().trim());

         // Add starts blank, while Edit prefills the tag value and attribute values. Attribute
         // rows are built only when attributes exist, so attributesTextboxes stays null otherwise.
         switch (buttonType) {
            case ADD_BUTTON:
               text.setText("");
               if (possibleListofAttributes.size() > 0) {
                  loadAttributeValues(composite, gd, false);
               }
               break;
            case EDIT_BUTTON:
               text.setText(value);
               if (possibleListofAttributes.size() > 0) {
                  loadAttributeValues(composite, gd, true);
               }
               break;
         }
         getShell().setText(property.getTitle());
         return composite;
      }

      /**
       * Creates one label and one text per attribute in list order, so attributesTextboxes[i]
       * lines up with possibleListofAttributes.get(i). With fillValues set, an attribute missing
       * from the element's map shows as empty text.
       */
      public void loadAttributeValues (Composite composite, GridData gd,
            boolean fillValues) {
         attributeKeyLabels = new Label[possibleListofAttributes.size()];
         attributesTextboxes = new Text[possibleListofAttributes.size()];
         for (int i = 0; i < possibleListofAttributes.size(); i++) {
            String key = possibleListofAttributes.get(i).name.trim();
            String value = "";
            if (fillValues) {
               value =
                     selectedElementvalues.get(key) == null ? ""
                           : selectedElementvalues.get(key);
            }
            attributeKeyLabels[i] = new Label(composite, SWT.NONE);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 1;
            gd.horizontalAlignment = GridData.FILL;
            gd.horizontalIndent = INDENT_SIZE;
            attributeKeyLabels[i].setLayoutData(gd);
            attributeKeyLabels[i].setText(VIBOverviewPage
                  .capitalizeFirstCharOnly(key));

            attributesTextboxes[i] =
                  new Text(composite, SWT.BORDER);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalAlignment = GridData.FILL;
            gd.horizontalSpan = 2;
            attributesTextboxes[i].setLayoutData(gd);
            // The trimmed attribute name is stored as widget data for updateListValues and as the
            // tooltip, which getEmptyTextboxeName uses as the field name in its error.
            attributesTextboxes[i].setData(ATTRBUTE_KEY, key);
            attributesTextboxes[i].setToolTipText(key);

            if (fillValues) {
               attributesTextboxes[i].setText(value);
            } else {
               attributesTextboxes[i].setText("");
            }
         }
      }

      /**
       * Returning before super.okPressed keeps the dialog open so the user can fill in the blank
       * field. Add inserts the viewer row and the list entry at the same position, index + 1; for
       * example, with row 2 selected both land at 3, which keeps table and list aligned. Edit
       * replaces the entry and reloads the whole table.
       */
      @Override
      protected void okPressed () {

         String errorTextboxName;
         switch (buttonType) {
            case ADD_BUTTON:
               errorTextboxName = getEmptyTextboxeName();
               if (errorTextboxName != null) {
                  MessageDialog.openError(parent.getShell(),
                        property.getTitle(), errorTextboxName
                              + " cannot be empty.");
                  return;
               }
               tableViewer.insert(text.getText().trim(), index + 1);
               // A fresh TreeMap keeps the new element separate from the selected row's map, and
               // its keys stay sorted.
               selectedElementvalues = new TreeMap<String, String>();
               updateListValues(true);
               break;

            case EDIT_BUTTON:
               errorTextboxName = getEmptyTextboxeName();
               if (errorTextboxName != null) {
                  MessageDialog.openError(parent.getShell(),
                        property.getTitle(), errorTextboxName
                              + " cannot be empty.");
                  return;
               }
               updateListValues(false);
               loadTable();
               break;
         }
         super.okPressed();
      }

      /**
       * Returns the tooltip of the first field that is blank after trimming, checking the main
       * text first, so the error reads "<name> cannot be empty.". A null result means every field
       * has content.
       */
      private String getEmptyTextboxeName () {
         if (text.getText().trim().length() == 0) {
            return text.getToolTipText();
         }
         // attribute textboxes exist only when the element has attributes
         if (attributesTextboxes != null) {
            for (Text attrTextbox : attributesTextboxes) {
               if (attrTextbox.getText().trim().length() == 0) {
                  return attrTextbox.getToolTipText();
               }
            }
         }
         return null;
      }

      /**
       * Copies non-blank attribute values into selectedElementvalues under their attribute names,
       * then stores the trimmed main text under "::XMLTAGVALUE::". With isadd the map is inserted
       * at index + 1; otherwise it replaces the entry at index.
       */
      public void updateListValues (boolean isadd) {
         for (int i = 0; i < possibleListofAttributes.size(); i++) {
            String key = attributesTextboxes[i].getData(ATTRBUTE_KEY).toString();
            String value = attributesTextboxes[i].getText().trim();
            if (value.length() > 0) {
               selectedElementvalues.put(key, value);
            }
         }
         selectedElementvalues.put("::XMLTAGVALUE::", text.getText().trim());
         if (isadd) {
            property.getListElements().add(index + 1, selectedElementvalues);
         } else {
            property.getListElements().set(index, selectedElementvalues);
         }
         updateListItemsInXML();
      }
   }

   /**
    * Shared by Delete and the dialog: the property rewrites its XML from the list, then the page
    * is marked dirty and the editor is notified.
    */
   public void updateListItemsInXML () {
      property.updateXML();
      owner.setDirty(true);
      owner.getVIBEditor().firePropertyChange();
   }

   /*
    * Creating table viewer on the table
    */

   private void createTableViewer (Table table) {
      // A single header-less column with weight 50, minimum width 75 and resizing allowed, so that
      // one column fills the table.
      tableViewer = new TableViewer(table);
      TableLayout layout = new TableLayout();
      layout.addColumnData(new ColumnWeightData(50, 75, true));
      table.setLayout(layout);
      table.setHeaderVisible(false);
   }

   /**
    * Does nothing when the property has no input format. Otherwise textwidget's whole current text
    * must match the regex, since String.matches anchors both ends; for example, format "[0-9]+"
    * rejects "12a". A mismatch adds an error keyed by the label text and records the property on
    * the owner. A match clears both.
    */
   private void verifyText (Label label, String value, String inputformat) {
      String textvalue = textwidget.getText();
      if (inputformat != null) {
         if (!textvalue.matches(inputformat)) {
            mmanager.addMessage(label.getText(),
                  "not matched with input format " + inputformat, null,
                  IMessageProvider.ERROR, textwidget);
            owner.addErrorOnPage(property);
         } else {
            owner.removeErrorOnPage(property);
            mmanager.removeMessage(label.getText(), textwidget);
         }
      }
   }

   /**
    * The checkbox spans all three columns and uses the title as its text. Its initial state comes
    * from isCheckBoxSelected, and each toggle stores "true" or "false" in the property and marks
    * the page dirty.
    */
   private void createCheckBoxField () {
      checkbuttonwidget =
            toolkit.createButton(parent, property.getTitle(), SWT.CHECK);

      checkbuttonwidget.setSelection(property.isCheckBoxSelected());
      checkbuttonwidget.setData(property);
      GridData gd = new GridData(SWT.FILL);
      gd.horizontalSpan = 3;
      checkbuttonwidget.setLayoutData(gd);
      checkbuttonwidget.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected (SelectionEvent e) {
            property.valueChagned(checkbuttonwidget.getSelection() ? "true"
                  : "false");
            owner.setDirty(true);
            owner.getVIBEditor().firePropertyChange();
         }

      });
      checkbuttonwidget.setToolTipText(property.getDescription());
   }

}
