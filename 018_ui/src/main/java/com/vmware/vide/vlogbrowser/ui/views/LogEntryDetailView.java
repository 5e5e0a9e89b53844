/*
 * Shows every field of the log item selected in a log browser editor as a two-column grid of
 * labels and read-only text boxes. The view listens to workbench selection and part events. Each
 * qualifying selection disposes the grid and rebuilds it from the editor's log format. Closing the
 * editor that supplied the last shown item clears the grid. The last column also carries the
 * item's extra text, and its box alone scrolls and grows vertically.
 */
package com.vmware.vide.vlogbrowser.ui.views;

import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;

import java.io.IOException;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log Entry Detail view implementation.
 * 
 */
public class LogEntryDetailView extends ViewPart implements ISelectionListener,
      IPartListener {
   private static final Logger logger = LoggerFactory.getLogger(LogEntryDetailView.class);

   public static final String VIEW_ID = "com.vmware.vide.vlogbrowser.ui.logEntryDetailView";

   private Composite composite = null;
   /**
    * The editor that supplied the item now shown; partClosed compares against it, and nothing
    * resets it to null.
    */
   private LogBrowserEditor logBrowserEditor = null;

   /**
    * Sets up the composite and registers the part and selection listeners.
    */
   @Override
   public void createPartControl(Composite parent) {
      composite = parent;
      // Two columns, one for the field name label and one for its text box; the file-name header
      // and separator span both.
      composite.setLayout(new GridLayout(2, false));

      // Retrieves workbench page
      IWorkbenchPage myWorkbenchPage = getSite().getPage();
      myWorkbenchPage.addPartListener(this);
      myWorkbenchPage.addSelectionListener(this);
   }

   /**
    * Passing the focus request to the composite.
    */
   @Override
   public void setFocus() {
      composite.setFocus();
   }

   // ISelectionListener
   @Override
   public void selectionChanged(IWorkbenchPart part, ISelection selection) {
      if (!(selection instanceof IStructuredSelection)) {
         return;
      }

      // Takes first selected element
      Object element = ((IStructuredSelection) selection).getFirstElement();
      // Only the first element counts, so a multi-item selection shows just one entry.
      if (!(element instanceof LogItem)) {
         return;
      }

      LogItem logItem = (LogItem) element;

      // Ignores selections coming from other parts
      if (!(part instanceof LogBrowserEditor)) {
         return;
      }

      // Set only after every check passes, so a selection from another part leaves both the shown
      // item and this reference unchanged.
      logBrowserEditor = (LogBrowserEditor) part;

      // Old children are disposed before rebuilding, otherwise each selection would append another
      // full set of rows.
      disposeCompositeWidgets();

      LogBrowserEditor editor = (LogBrowserEditor) part;

      // Creates widgets for log file name
      createWidgetsLogFileName(editor.getTitle());

      LogFormat logFormat = editor.getLogTableViewer().getLogFormat();
      String[] columns = logFormat.getColumnNames();

      // Field index i is the column index. With three columns, for example, i runs 0, 1, 2, and
      // the extra text is appended at i = 2.
      for (int i = 0; i < columns.length; i++) {

         String column = columns[i];
         boolean lastField = false;

         try {
            String field = logItem.getLogField(i, logFormat).toString();

            // Handles extra field/widget in case of last field
            if (i == columns.length - 1) {
               lastField = true;

               String logExtra = logItem.getLogExtra(logFormat);
               // The extra text is joined with a newline only when it is non-empty, so an item
               // without extra text shows just its field.
               if (logExtra.length() > 0) {
                  field += "\n" + logExtra;
               }
            }

            // Creates widgets for log entry field
            createWidgetsLogEntryField(column, field, lastField);
         } catch (IOException e) {
            // A field that throws is logged and skipped; neither its label nor its text is
            // created, so the rows that follow stay in label/text pairs.
            logger.error(
                  "Error at Eclipse View -Log Entry Detail- while accessing log item: {}",
                  logItem, e);
         }
      }

      // Needed because the children were created after the composite was last laid out.
      composite.layout();
   }

   private void createWidgetsLogFileName(String logFileName) {
      Label labelLogFileName = new Label(composite, SWT.NONE);
      labelLogFileName.setText("Log file name: " + logFileName);

      GridData gridData = new GridData();
      gridData.horizontalSpan = 2;
      gridData.verticalAlignment = SWT.TOP;
      labelLogFileName.setLayoutData(gridData);

      Label labelSeparator = new Label(composite, SWT.SEPARATOR
            | SWT.HORIZONTAL);
      gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
      labelSeparator.setLayoutData(gridData);
   }

   /**
    * Adds one row: a top-aligned name label, then a read-only text box filling the rest of the
    * width. The last field's box also scrolls and takes any spare height.
    */
   private void createWidgetsLogEntryField(String column, String field,
         boolean lastField) {
      Label labelColumn = new Label(composite, SWT.NONE);
      labelColumn.setText(column + ":");

      GridData gridData = new GridData();
      gridData.horizontalAlignment = SWT.LEFT;
      gridData.verticalAlignment = SWT.TOP;
      labelColumn.setLayoutData(gridData);

      int style = SWT.BORDER | SWT.MULTI;
      if (lastField) {
         style |= SWT.V_SCROLL | SWT.H_SCROLL;
      }

      Text textField = new Text(composite, style);

      gridData = new GridData();
      gridData.horizontalAlignment = SWT.FILL;
      gridData.grabExcessHorizontalSpace = true;
      if (!lastField) {
         gridData.verticalAlignment = SWT.TOP;
      } else {
         gridData.verticalAlignment = SWT.FILL;
         gridData.grabExcessVerticalSpace = true;
      }

      textField.setLayoutData(gridData);
      textField.setText(field);
      // The white background is set explicitly on a box that setEditable(false) makes read-only.
      textField.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
      textField.setEditable(false);
   }

   private void disposeCompositeWidgets() {
      Control[] children = composite.getChildren();
      for (Control child : children) {
         child.dispose();
      }
   }

   @Override
   public void dispose() {
      // Removes the two listeners registered in createPartControl.
      IWorkbenchPage myWorkbenchPage = getSite().getPage();
      myWorkbenchPage.removePartListener(this);
      myWorkbenchPage.removeSelectionListener(this);

      super.dispose();
   }

   @Override
   public void partClosed(IWorkbenchPart part) {
      if (part instanceof LogBrowserEditor) {
         LogBrowserEditor editor = (LogBrowserEditor) part;

         // Checks if the part closed is the one currently
         // referenced by the Log Entry Detail view.
         if (editor.equals(logBrowserEditor)) {
            disposeCompositeWidgets();
         }
      }
   }

   // IPartListener

   @Override
   public void partActivated(IWorkbenchPart part) {
   }

   @Override
   public void partBroughtToTop(IWorkbenchPart part) {
   }

   @Override
   public void partDeactivated(IWorkbenchPart part) {
   }

   @Override
   public void partOpened(IWorkbenchPart part) {
   }
}
