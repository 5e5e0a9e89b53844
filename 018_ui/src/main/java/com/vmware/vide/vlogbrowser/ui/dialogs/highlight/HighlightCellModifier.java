/*
 * Connects the table's cell editors to the HighlightElement model. getValue gives each editor its
 * starting value, chosen by the column property string. modify writes the edited value back into
 * the element held by the TableItem. Only a real change makes it notify the list, which then tells
 * the content provider to redraw the row.
 */
package com.vmware.vide.vlogbrowser.ui.dialogs.highlight;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.TableItem;

/**
 * Cell modifier for the Keyword Table Viewer.
 */
public class HighlightCellModifier implements ICellModifier {
   // ///////////////////////////////////////////
   // MEMBERS /////////////////////////////////
   private HighlightTableViewer highlightTableViewer;

   // ///////////////////////////////////////////
   // CONSTRUCTORS ///////////////////////////
   public HighlightCellModifier(HighlightTableViewer highlightTableViewer) {
      // The viewer is kept so modify can reach its element list and send change notifications.
      this.highlightTableViewer = highlightTableViewer;
   }

   /**
    *@see org.eclipse.jface.viewers.ICellModifier#canModify(java.lang.Object, java.lang.String)
    */
   @Override
   public boolean canModify(Object element, String property) {
      // Every column of every row can be edited.
      return true;
   }

   /**
    *@see org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object, java.lang.String)
    */
   @Override
   public Object getValue(Object element, String property) {

      if (element instanceof HighlightElement) {
         HighlightElement highlightElement = (HighlightElement) element;

         // Property strings are ColumnNames.toString() values ("Enable", "Keyword", "Color"), the
         // same ones the viewer sets as column properties. The returned types, Boolean, String and
         // RGB, match the checkbox, text and color editors.
         if (HighlightTableViewer.ColumnNames.ENABLE.toString().equals(property)) {
            return highlightElement.isEnable();
         } else if (HighlightTableViewer.ColumnNames.KEYWORD.toString().equals(property)) {
            return highlightElement.getKeyword();
         } else if (HighlightTableViewer.ColumnNames.COLOR.toString().equals(property)) {
            return highlightElement.getColor();
         }
      }
      // This fallback is returned for an unknown property or an element that is not a
      // HighlightElement.
      return ""; //$NON-NLS-1$
   }

   /**
    *@see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object, java.lang.String,
    *      java.lang.Object)
    */
   @Override
   public void modify(Object element, String property, Object value) {

      // Unlike getValue, modify receives the TableItem rather than the model element, so the
      // element is taken from the item's data.
      if (element instanceof TableItem) {
         TableItem tableItem = (TableItem) element;
         Object tableItemData = tableItem.getData();

         if (tableItemData instanceof HighlightElement) {
            HighlightElement highlightElement = (HighlightElement) tableItemData;
            boolean fireModification = false;

            if (HighlightTableViewer.ColumnNames.ENABLE.toString().equals(property)) {
               // The cast relies on the checkbox editor returning a Boolean.
               boolean booleanValue = ((Boolean) value).booleanValue();
               if (booleanValue != (highlightElement.isEnable())) {
                  highlightElement.setEnable(booleanValue);
                  fireModification = true;
               }
            } else if (HighlightTableViewer.ColumnNames.KEYWORD.toString().equals(property)) {
               // Input is trimmed, so " error " is stored as "error". Input that trims to the
               // current keyword counts as no change.
               String stringValue = ((String) value).trim();
               if (!(stringValue.equals(highlightElement.getKeyword()))) {
                  highlightElement.setKeyword(stringValue);
                  fireModification = true;
               }
            } else if (HighlightTableViewer.ColumnNames.COLOR.toString().equals(property)) {
               RGB colorValue = (RGB) value;
               // RGB equality compares the three components, so picking the current color again
               // fires nothing.
               if (!(colorValue.equals(highlightElement.getColor()))) {
                  highlightElement.setColor(colorValue);
                  fireModification = true;
               }
            }

            // At most one notification is sent per edit; it leads to updateHighlightElement, which
            // redraws the row and clears the selection.
            if (fireModification) {
               highlightTableViewer.getElementList().elementChanged(highlightElement);
            }
         }
      }
   }
}
