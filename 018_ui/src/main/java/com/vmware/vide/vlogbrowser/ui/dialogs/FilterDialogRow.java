/*
 * One row of a filter editor, built straight into a caller's Composite: an optional row-level
 * AND/OR combo, a "(" label, a number of term cells, and a ")" label. Each cell has a Not
 * checkbox, a keyword field and a RegEx checkbox; every cell after the first also has its own
 * AND/OR combo before them. Controls are added to the parent in that order, so the parent's layout
 * places them by creation order. Enabling cascades: a non-blank row connector enables the row's
 * cells and calls the caller's expansion listener, and a blank cell connector keeps that cell's
 * term controls disabled. Indexed getters and setters read and write each cell, and clear disposes
 * every control.
 */
package com.vmware.vide.vlogbrowser.ui.dialogs;

import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts.BooleanConnector;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class FilterDialogRow {

   /**
    * Index 0 is the blank choice meaning "no connector"; getBooleanConn maps blank, and any text
    * other than AND or OR, to SKIP.
    */
   public static final String[]  BOOL_CONN_VALUES      = { "", "AND", "OR" };

   public static final String    BOOL_CONN_TOOLTIP_TEXT =
                                  "Select 'AND' or 'OR' to expand the filter to multiple terms. "
                                     + "Set to <blank> to disable additional filter terms.";

   public static final String    NOT                   = "Not";
   public static final String    NOT_TOOLTIP_TEXT      =
                                  "Check this box to negate this term and match all log entries "
                                     + "that DO NOT contain this keyword.";

   public static final String    KEYWORD               = "Keyword";
   public static final String    KEYWORD_TOOLTIP_TEXT  =
                                  "Enter a keyword to see only log entries that contain that keyword";

   public static final String    REGEX                 = "RegEx";
   public static final String    REGEX_TOOLTIP_TEXT    =
                                  "Check this box to indicate that this keyword should be treated as a "
                                     + "Regular Expression";

   public static final String    PARENS_TOOLTIP_TEXT   =
                                  "These parentheses group the terms on this row.";


   private Combo                 cboRowBooleanConn;
   private Label                 lblLeftParens;
   private Label                 lblRightParens;

   /**
    * Four is the control count of a cell that has a connector combo; the first cell has only
    * three.
    */
   public static final int       NUM_CTRLS_PER_CELL    = 4;

   /**
    * One entry per term cell, in on-screen order; index 0 is the cell without a connector combo,
    * and every cellNum argument indexes this list.
    */
   private List<FilterDialogCell> myFilterDialogRow    = null;

   /**
    * Groups the controls of one term; all start disabled and are switched only by the row's
    * enabling logic or this cell's combo.
    */
   private class FilterDialogCell {
      Combo boolCbo;
      Button notChk;
      Text kywdTxt;
      Button regExChk;

      FilterDialogCell(Composite comp, boolean isFirst) {

         // The first cell has no connector, so boolCbo stays null there; code working on cell 0
         // must not touch it.
         if (!isFirst) {
            this.boolCbo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
            this.boolCbo.setItems(BOOL_CONN_VALUES);
            this.boolCbo.setToolTipText(BOOL_CONN_TOOLTIP_TEXT);
            // Choosing a blank connector disables this cell's Not, keyword and RegEx; choosing AND
            // or OR enables them.
            this.boolCbo.addListener(SWT.Modify, new Listener() {

               @Override
               public void handleEvent(Event event) {
                  if (FilterDialogCell.this.boolCbo.getText().isEmpty()) {
                     setKeywdAndFlagsEnabled(false);
                  } else {
                     setKeywdAndFlagsEnabled(true);
                  }
               }
            });
            this.boolCbo.setEnabled(false);
         }

         this.notChk = new Button(comp, SWT.CHECK);
         this.notChk.setText(NOT);
         this.notChk.setToolTipText(NOT_TOOLTIP_TEXT);
         this.notChk.setEnabled(false);

         this.kywdTxt = new Text(comp, SWT.BORDER);
         this.kywdTxt.setToolTipText(KEYWORD_TOOLTIP_TEXT);
         GridData gridData = new GridData();
         gridData.widthHint = 150;
         this.kywdTxt.setLayoutData(gridData);
         this.kywdTxt.setEnabled(false);

         this.regExChk = new Button(comp, SWT.CHECK);
         this.regExChk.setText(REGEX);
         this.regExChk.setToolTipText(REGEX_TOOLTIP_TEXT);
         gridData = new GridData();
         gridData.horizontalAlignment = SWT.LEFT;
         this.regExChk.setLayoutData(gridData);
         this.regExChk.setEnabled(false);
      }

      void setKeywdAndFlagsEnabled(boolean enabled) {
         this.notChk.setEnabled(enabled);
         this.kywdTxt.setEnabled(enabled);
         this.regExChk.setEnabled(enabled);
      }
   }


   /**
    * horizSpan applies only to the row combo, which spans that many columns and is indented 100
    * pixels. For example isFirst=false and numCellsPerRow=3 create the row combo, "(", cell 0 (3
    * controls), cells 1 and 2 (4 each) and ")", 14 controls in all.
    */
   public FilterDialogRow(Composite comp, boolean isFirst,
      int numCellsPerRow, Font parensFont, final Listener expansionListener,
      int horizSpan) {

      this.myFilterDialogRow = new ArrayList<FilterDialogCell>(numCellsPerRow);

      if (!isFirst) {
         this.cboRowBooleanConn =
            new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
         this.cboRowBooleanConn.setItems(BOOL_CONN_VALUES);
         this.cboRowBooleanConn.setText("");
         this.cboRowBooleanConn.setToolTipText(BOOL_CONN_TOOLTIP_TEXT);

         GridData gridData = new GridData();
         gridData.horizontalSpan = horizSpan;
         gridData.grabExcessHorizontalSpace = true;
         gridData.horizontalAlignment = SWT.LEFT;
         gridData.horizontalIndent = 100;
         this.cboRowBooleanConn.setLayoutData(gridData);

         // The expansion listener gets the same event and runs only when the connector turns
         // non-blank, after the cells are enabled.
         this.cboRowBooleanConn.addListener(SWT.Modify, new Listener() {

            @Override
            public void handleEvent(Event event) {

               if (!FilterDialogRow.this.cboRowBooleanConn.getText().isEmpty()) {

                  setFilterDialogCellsEnabled(true);
                  expansionListener.handleEvent(event);
               } else {
                  setFilterDialogCellsEnabled(false);
               }
            }
         });

         // The row combo is the only control left enabled, so the user can turn on a new row whose
         // other controls start disabled.
         this.cboRowBooleanConn.setEnabled(true);
      }

      this.lblLeftParens = new Label(comp, SWT.NONE);
      this.lblLeftParens.setText("(");
      this.lblLeftParens.setToolTipText(PARENS_TOOLTIP_TEXT);
      this.lblLeftParens.setFont(parensFont);
      this.lblLeftParens.setEnabled(false);

      for (int idx = 0; idx < numCellsPerRow; idx++) {
         // Only idx 0 is built without a connector combo.
         FilterDialogCell fdc = new FilterDialogCell(comp, (idx == 0));
         this.myFilterDialogRow.add(fdc);
      }

      this.lblRightParens = new Label(comp, SWT.NONE);
      this.lblRightParens.setText(")");
      this.lblRightParens.setToolTipText(PARENS_TOOLTIP_TEXT);
      this.lblRightParens.setFont(parensFont);
      this.lblRightParens.setEnabled(false);
   }


   /**
    * Cell 0 has no combo of its own, so its connector is the row-level combo. Text "OR" gives OR
    * and "" gives SKIP; this relies on the combo items matching the enum's toString values.
    */
   public BooleanConnector getBooleanConn(int cellNum) {

      Combo boolCombo = null;

      if (cellNum == 0) {
         boolCombo = this.cboRowBooleanConn;
      } else {
         boolCombo = this.myFilterDialogRow.get(cellNum).boolCbo;
      }

      if (boolCombo.getText().equals(BooleanConnector.AND.toString())) {
         return BooleanConnector.AND;
      } else if (boolCombo.getText().equals(BooleanConnector.OR.toString())) {
         return BooleanConnector.OR;
      }
      return BooleanConnector.SKIP;
   }


   /**
    * SKIP is written as the blank entry and any other value as its toString text; the combo's
    * Modify listener then updates the enabled state as if the user had chosen it.
    */
   public void setBooleanConn(int cellNum, BooleanConnector boolConn) {

      Combo boolCombo = null;

      if (cellNum == 0) {
         boolCombo = this.cboRowBooleanConn;
      } else {
         boolCombo = this.myFilterDialogRow.get(cellNum).boolCbo;
      }

      if (boolConn == BooleanConnector.SKIP) {
         boolCombo.setText("");
      } else {
         boolCombo.setText(boolConn.toString());
      }
   }


   /**
    * The getters and setters below index myFilterDialogRow; a cellNum outside 0 to
    * getColumnCount()-1 makes List.get throw IndexOutOfBoundsException.
    */
   public boolean getNegationFlag(int cellNum) {
      return (this.myFilterDialogRow.get(cellNum).notChk.getSelection());
   }


   public void setNegationFlag(int cellNum, boolean notFlag) {
      this.myFilterDialogRow.get(cellNum).notChk.setSelection(notFlag);
   }


   public String getKeyword(int cellNum) {
      return (this.myFilterDialogRow.get(cellNum).kywdTxt.getText());
   }


   public void setKeyword(int cellNum, String kywd) {
      this.myFilterDialogRow.get(cellNum).kywdTxt.setText(kywd);
   }


   public void setFocus(int cellNum) {
      this.myFilterDialogRow.get(cellNum).kywdTxt.setFocus();
   }


   public boolean getRegExFlag(int cellNum) {
      return (this.myFilterDialogRow.get(cellNum).regExChk.getSelection());
   }


   public void setRegExFlag(int cellNum, boolean regExFlag) {
      this.myFilterDialogRow.get(cellNum).regExChk.setSelection(regExFlag);
   }


   /**
    * Returns the number of term cells, not the number of SWT controls.
    */
   public int getColumnCount() {
      return this.myFilterDialogRow.size();
   }


   /**
    * Disposes every control the row created, including the connector combos where present, then
    * empties the cell list, so getColumnCount returns 0 afterwards.
    */
   protected void clear() {

      this.lblLeftParens.dispose();
      this.lblRightParens.dispose();
      if (this.cboRowBooleanConn != null) {
         this.cboRowBooleanConn.dispose();
      }

      for (FilterDialogCell fdc : this.myFilterDialogRow) {
         fdc.notChk.dispose();
         fdc.regExChk.dispose();
         fdc.kywdTxt.dispose();
         if (fdc.boolCbo != null) {
            fdc.boolCbo.dispose();
         }
      }

      this.myFilterDialogRow.clear();
   }


   /**
    * Enables or disables controls in the --row--
    *
    * @param enabled
    */
   protected void setEnabled(boolean enabled) {

      if (this.cboRowBooleanConn != null) {
         this.cboRowBooleanConn.setEnabled(enabled);
      }

      // Boolean connector is enabled, but not activated
      // so do not enable the controls of the cell(s)
      if (this.cboRowBooleanConn != null
         && this.cboRowBooleanConn.getText().isEmpty()) {

         ; // nothing to do
      } else {
         setFilterDialogCellsEnabled(enabled);
      }
   }


   /**
    * Enables or disables controls in the --cell(set)--
    *
    * @param enabled
    */
   private void setFilterDialogCellsEnabled(boolean enabled) {

      // set column0 (which does not have a boolean connector)
      // based on the enabled flag
      FilterDialogCell firstCell = this.myFilterDialogRow.get(0);
      firstCell.setKeywdAndFlagsEnabled(enabled);

      for (int cellIdx = 1; cellIdx < this.myFilterDialogRow.size(); cellIdx++) {
         FilterDialogCell nthCell = this.myFilterDialogRow.get(cellIdx);

         nthCell.boolCbo.setEnabled(enabled);

         // Boolean connector is enabled, but not activated
         // so do not enable the controls of the cell(s)
         if (nthCell.boolCbo.getText().isEmpty() && enabled) {
            ; // nothing to do
         } else {
            nthCell.setKeywdAndFlagsEnabled(enabled);
         }
      }

      // The parentheses are greyed or shown with the rest of the row.
      this.lblLeftParens.setEnabled(enabled);
      this.lblRightParens.setEnabled(enabled);
   }

}
