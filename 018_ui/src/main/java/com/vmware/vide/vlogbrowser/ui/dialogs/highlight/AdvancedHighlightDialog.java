/*
 * Lets the user edit a list of keyword and color entries and apply them to the log table. The
 * constructor loads the entries from the config document through the persistence helper before any
 * widget exists. createDialogArea then hands that same list to the keyword table, and
 * buttonPressed reads it back through the table. Highlight sends the enabled entries to the log
 * table and keeps the dialog open. Close writes every entry, enabled or not, back to the document
 * before the dialog closes.
 */
package com.vmware.vide.vlogbrowser.ui.dialogs.highlight;

import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog containing keywords, which the user can setup to be highlighted in the
 * Log table.
 */
public class AdvancedHighlightDialog extends Dialog {
   // ///////////////////////////////////////////
   // CONSTANTS ////////////////////////////////
   private static final String HIGHLIGHT_LABEL = "Highlight"; //$NON-NLS-1$
   /**
    * Offsetting from CLIENT_ID keeps this id apart from the standard JFace button ids, so
    * buttonPressed can tell it from CLOSE_ID.
    */
   private static final int HIGHLIGHT_BTN_ID = IDialogConstants.CLIENT_ID + 1;

   // ///////////////////////////////////////////
   // MEMBERS /////////////////////////////////
   private HighlightTableViewer highlightTableViewer;
   private LogTableViewer logTableViewer;
   private HighlightElementList elementList;
   private HighlightElementsPersistence persistence;

   // ///////////////////////////////////////////
   // CONSTRUCTORS ///////////////////////////
   public AdvancedHighlightDialog(Shell parentShell, LogTableViewer logTableViewer) {
      super(parentShell);

      // Keep reference to the Table Viewer so the dialog can access the
      // highlight functionality
      this.logTableViewer = logTableViewer;
      // The persistence helper reads the config document held by the log table viewer, so it must
      // exist before loading.
      persistence = new HighlightElementsPersistence(logTableViewer);
      // The list must be ready before createDialogArea runs, because that method passes it to the
      // table.
      elementList = persistence.loadKeywordsFromLogXFile();
   }

   /**
    *@see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse. swt.widgets.Composite)
    */
   @Override
   protected Control createDialogArea(Composite parent) {
      Composite container = (Composite) super.createDialogArea(parent);
      highlightTableViewer = new HighlightTableViewer(container, elementList);
      return container;
   }


   /**
    *@see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar( org.eclipse.swt.widgets.Composite)
    */
   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      // Passing true makes Highlight the shell's default button, so Enter applies the keywords.
      createButton(parent, HIGHLIGHT_BTN_ID, HIGHLIGHT_LABEL, true);
      createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
   }

   /**
    *@see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
    */
   @Override
   protected void buttonPressed(int buttonId) {
      // This is the same list object loaded in the constructor, including any edits made in the
      // table.
      List<HighlightElement> elements = highlightTableViewer.getElementList().getElements();

      if (buttonId == IDialogConstants.CLOSE_ID) {
         // Saving happens before dispose and close, while the list and the table are still intact.
         persistence.saveKeywordsToLogXFile(elements);
         highlightTableViewer.dispose();
         super.close();
      } else if (buttonId == HIGHLIGHT_BTN_ID) {
         // The map is keyed by keyword, so the later row wins on duplicates: two enabled "error"
         // rows, red then blue, give blue. Disabled rows are skipped, and an empty map is still
         // sent.
         Map<String, RGB> keywordsToHighlight = new HashMap<String, RGB>();

         for (HighlightElement element : elements) {
            if (element.isEnable()) {
               keywordsToHighlight.put(element.getKeyword(), element.getColor());
            }
         }
         logTableViewer.highlight(keywordsToHighlight);
         // The dialog stays open, so the user can edit the rows and apply them again.
         logTableViewer.setVisibleLinkAdvancedUnhighlight(true);
      }
   }

   /**
    *@see org.eclipse.jface.window.Window#getInitialSize()
    */
   @Override
   protected Point getInitialSize() {
      // A fixed 424x350 pixel start size replaces the size computed from the contents.
      return new Point(424, 350);
   }
}
