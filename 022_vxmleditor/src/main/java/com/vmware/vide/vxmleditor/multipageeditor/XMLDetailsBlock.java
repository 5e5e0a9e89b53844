/*
 * Builds a forms section for one XMLNode, titled with the optional title and the node text. Each
 * value gets a label and an editor: first the node's own text when hasText is true, then every
 * attribute in the order of the attribute map. createField picks the widget from the XMLData type.
 * Every change goes through edited, which writes into the node, flags the design page dirty and
 * refreshes the node's tree row. initialize must run before createContents, since the toolkit
 * comes from the managed form.
 */
package com.vmware.vide.vxmleditor.multipageeditor;

import com.vmware.vide.vxmleditor.model.XMLAttribute;
import com.vmware.vide.vxmleditor.model.XMLData;
import com.vmware.vide.vxmleditor.model.XMLNode;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Details page of one node: a field for its text (when the node or its schema type holds text)
 * and one per attribute. Enumerations get a combo, booleans a check box. Every edit goes into the
 * node and marks the design page dirty.
 */
public class XMLDetailsBlock implements IDetailsPage {

   private final XMLTreeBlock treeblock;
   private final XMLNode node;
   private final String title;
   private final String description;
   private IManagedForm managedForm;

   public XMLDetailsBlock(XMLTreeBlock treeblock, XMLNode node, String title, String description) {
      this.treeblock = treeblock;
      this.node = node;
      this.title = title;
      this.description = description;
   }

   @Override
   public void initialize(IManagedForm form) {
      this.managedForm = form;
   }

   @Override
   public void createContents(Composite parent) {
      FormToolkit toolkit = managedForm.getToolkit();
      GridLayout playout = new GridLayout();
      playout.marginWidth = 5;
      parent.setLayout(playout);
      Section section = toolkit.createSection(parent, Section.TITLE_BAR
               | ((description != null) ? Section.DESCRIPTION : 0));
      section.setText((title != null) ? title + ": " + node.getText() : node.getText());
      if (description != null) {
         section.setDescription(description);
      }
      section.setLayoutData(new GridData(GridData.FILL_BOTH));
      Composite client = toolkit.createComposite(section);
      // Two columns, filled row by row: labels on the left, fields on the right.
      client.setLayout(new GridLayout(2, false));

      if (node.hasText()) {
         toolkit.createLabel(client, "Value:");
         // The node is both the data whose type picks the widget and the target that node.updated
         // receives.
         createField(toolkit, client, node, node.getTextNodeValue(), node);
      }
      for (XMLAttribute attr : node.getAttributes().values()) {
         toolkit.createLabel(client, attr.getName() + ":");
         createField(toolkit, client, attr, attr.getValue(), attr);
      }
      toolkit.paintBordersFor(client);
      section.setClient(client);
   }

   private void createField(FormToolkit toolkit, Composite client, XMLData data, String value,
            final Object target) {
      Control control;
      if (data.isBoolean()) {
         final Button check = toolkit.createButton(client, "", SWT.CHECK);
         check.setSelection(data.getBooleanValue(value));
         // The check state is written back as the text "true" or "false".
         check.addListener(SWT.Selection, e -> edited(target, Boolean.toString(check.getSelection())));
         control = check;
      } else if (data.isEnum()) {
         final CCombo combo = new CCombo(client, SWT.READ_ONLY | SWT.FLAT);
         toolkit.adapt(combo, true, false);
         String[] values = data.getEnumValues();
         // An empty first item lets the user clear the value; enum values {a, b} become items {"",
         // a, b}.
         String[] items = new String[values.length + 1];
         items[0] = "";
         System.arraycopy(values, 0, items, 1, values.length);
         combo.setItems(items);
         combo.setText(value);
         combo.addListener(SWT.Selection, e -> edited(target, combo.getText()));
         control = combo;
      } else {
         final Text text = toolkit.createText(client, value, SWT.SINGLE);
         // Modify fires on every keystroke, so the node is updated and its tree row refreshed for
         // each character typed.
         text.addListener(SWT.Modify, e -> edited(target, text.getText()));
         control = text;
      }
      control.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
   }

   private void edited(Object target, String value) {
      node.updated(target, value);
      treeblock.getDesignPage().setDirty();
      // Refreshing only this node updates its label after the edit.
      treeblock.getTreeViewer().refresh(node);
   }

   @Override
   public void dispose() {
   }

   @Override
   public boolean isDirty() {
      // The page itself never reports dirty: edits go straight into the node, and dirtiness is
      // flagged on the design page.
      return false;
   }

   @Override
   public void commit(boolean onSave) {
   }

   @Override
   public boolean setFormInput(Object input) {
      return false;
   }

   @Override
   public void setFocus() {
   }

   @Override
   public boolean isStale() {
      return false;
   }

   @Override
   public void refresh() {
   }

   @Override
   public void selectionChanged(IFormPart part, ISelection selection) {
   }
}
