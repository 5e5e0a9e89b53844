/*
 * Builds a form of keyword rows from a LogFilter, lets the user edit it or swap in another saved
 * filter by name, and turns the form back into a LogFilter when a button is pressed. The name
 * combo offers the keys of a sorted map that starts with this log's filters and grows through the
 * other-log combo and the filters-file reader. Choosing a name runs load, which rebuilds the rows.
 * Filter runs buildFilter then checkFilter, saves through the editor and closes; Delete removes a
 * saved name and clears the form; Unfilter closes with an empty filter. After open returns, the
 * caller reads the outcome from getMyLogFilter, getLastButtonPushed and
 * getExternalFiltersFilePath.
 */
package com.vmware.vide.vlogbrowser.ui.dialogs;

import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts.BooleanConnector;
import com.vmware.vide.vlogbrowser.core.model.FilterItem;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits, saves into the .logx, deletes and applies named filters. The form holds rows of
 * FilterDialogRow terms; choosing a connector on the last row adds another row. Saved filters of
 * this log, of other open logs and of a filters file can be loaded into the form by name.
 */
public class FilterDialog extends Dialog {

   /**
    * These labels double as the values getLastButtonPushed returns, so callers compare against
    * them.
    */
   public static final String DIALOG_TITLE = "Keyword Filtering with a Named Filter";
   public static final String FILTER_LABEL = "Filter";
   public static final String DELETE_LABEL = "Delete";
   public static final String UNFILTER_LABEL = "Unfilter and Clear Form";

   /**
    * Ids above CLIENT_ID cannot collide with OK or Cancel; buttonPressed handles these three
    * itself and passes any other id to the base class.
    */
   private static final int FILTER_BTN_ID = IDialogConstants.CLIENT_ID + 1;
   private static final int DELETE_BTN_ID = IDialogConstants.CLIENT_ID + 2;
   private static final int UNFILTER_BTN_ID = IDialogConstants.CLIENT_ID + 3;

   /** Terms per row, as in the filters the core reads and writes. */
   public static final int NUM_CELLS_PER_ROW = 2;
   /**
    * Caps the rows the form shows: load adds its spare empty row only below this count, and the
    * expansion listener stops adding rows at it.
    */
   public static final int MAX_ROWS = 5;

   /**
    * The filter shown first; it is replaced by the filter the dialog closes with, so Cancel leaves
    * the one passed in.
    */
   private LogFilter myLogFilter;
   /**
    * The caller's own map, kept by reference: Filter puts the saved filter into it and Delete
    * removes from it, so the caller sees both changes.
    */
   private final Map<String, LogFilter> namedLogFilters;
   /** The filters offered by name: this log's, then any loaded from other logs or a file. */
   private final Map<String, LogFilter> choices = new TreeMap<String, LogFilter>();
   /**
    * Starts as the path passed in, or empty for null, and changes only when a filters file is read
    * without error.
    */
   private String externalFiltersFilePath;
   private final LogBrowserEditor editor;
   /**
    * Stays empty unless Filter or Unfilter closes the dialog.
    */
   private String lastButtonPushed = "";

   private Combo cboName;
   private Composite rowsComposite;
   /**
    * The rows shown, in screen order; load rebuilds this list and buildFilter reads it.
    */
   private final List<FilterDialogRow> rows = new ArrayList<FilterDialogRow>();
   /**
    * Created with the first row and disposed by load before the rows are rebuilt, so a fresh one
    * again comes ahead of the first row's controls.
    */
   private Label rowFiller;
   private Combo cboSurroundingLines;
   private Text txtFiltersFile;
   private Label lblError;
   /**
    * True while load fills the rows, so the connectors it sets do not make the expansion listener
    * add rows.
    */
   private boolean loading;

   public FilterDialog(Shell parentShell, LogFilter logFilter, Map<String, LogFilter> namedLogFilters,
         String savedFiltersFilePath, LogBrowserEditor editor) {
      super(parentShell);
      setShellStyle(getShellStyle() | SWT.RESIZE);
      this.myLogFilter = logFilter;
      this.namedLogFilters = namedLogFilters;
      this.externalFiltersFilePath = savedFiltersFilePath == null ? "" : savedFiltersFilePath;
      this.editor = editor;
      // Seeds the offered names with this log's filters; the TreeMap keeps them sorted for the
      // name combo.
      choices.putAll(namedLogFilters);
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText(DIALOG_TITLE);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite composite = (Composite) super.createDialogArea(parent);
      composite.setLayout(new GridLayout(3, false));

      new Label(composite, SWT.NONE).setText("Filter &name:");
      cboName = new Combo(composite, SWT.DROP_DOWN);
      cboName.setData("name", "cboName");
      cboName.setToolTipText("Type a name for a new filter, or choose a saved filter to edit or apply it");
      cboName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
      // Only a name that is offered loads a filter; any other name leaves the rows as they are, so
      // they can be saved under it.
      cboName.addListener(SWT.Selection, e -> {
         LogFilter chosen = choices.get(cboName.getText());
         if (chosen != null) {
            load(chosen);
         }
      });

      String[] otherLogs = editor.getOtherOpenVLBEditorNames();
      new Label(composite, SWT.NONE).setText("Filters of &open log:");
      Combo cboOtherLogs = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
      cboOtherLogs.setItems(otherLogs);
      // Disabled when no other log browser editor is open.
      cboOtherLogs.setEnabled(otherLogs.length > 0);
      cboOtherLogs.setToolTipText("Offer the saved filters of another open log by name");
      cboOtherLogs.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
      cboOtherLogs.addListener(SWT.Selection, e -> {
         // Another log's filters are added under their own names, replacing any filter already
         // offered under the same name, including one of this log; Delete still acts only on this
         // log's saved names.
         LogBrowserEditor other = editor.getOtherOpenVLBEditor(cboOtherLogs.getText());
         if (other != null) {
            for (String name : other.getLogFilterNames()) {
               choices.put(name, other.getLogFilter(name));
            }
            cboName.setItems(choices.keySet().toArray(new String[0]));
         }
      });

      new Label(composite, SWT.NONE).setText("Filters &file:");
      txtFiltersFile = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
      txtFiltersFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      Button btnBrowse = new Button(composite, SWT.PUSH);
      btnBrowse.setText("&Browse...");
      btnBrowse.setToolTipText("Offer the filters saved in another .logx file by name");
      btnBrowse.addListener(SWT.Selection, e -> {
         FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
         fileDialog.setFilterExtensions(new String[] { "*.logx", "*" });
         String path = fileDialog.open();
         if (path != null) {
            // Errors are reported here, unlike the silent read of the remembered file when the
            // dialog opens.
            loadFiltersFile(path, true);
         }
      });

      rowsComposite = new Composite(composite, SWT.NONE);
      rowsComposite.setLayout(new GridLayout(10, false));
      // Spans all three columns of the outer grid.
      rowsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

      new Label(composite, SWT.NONE).setText("&Surrounding lines:");
      cboSurroundingLines = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
      cboSurroundingLines.setItems(LogTableViewer.ADD_LINES_VALUES);
      cboSurroundingLines.setToolTipText("Number of log entries shown before and after each match");
      // Fills the third column so the error label starts its own row.
      new Label(composite, SWT.NONE);

      lblError = new Label(composite, SWT.WRAP);
      lblError.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_RED));
      lblError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

      // The remembered file is read before the name list is set and before load, and load runs
      // last because it needs the rows composite, the surrounding-lines combo and the error label
      // to exist.
      if (!externalFiltersFilePath.isEmpty()) {
         loadFiltersFile(externalFiltersFilePath, false);
      }
      cboName.setItems(choices.keySet().toArray(new String[0]));
      load(myLogFilter);
      return composite;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      // Filter is the default button, so Enter presses it.
      createButton(parent, FILTER_BTN_ID, FILTER_LABEL, true);
      createButton(parent, DELETE_BTN_ID, DELETE_LABEL, false);
      createButton(parent, UNFILTER_BTN_ID, UNFILTER_LABEL, false);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
   }

   /**
    * Puts the filters ConfigParser reads from the file into the choices, overwriting same names,
    * and remembers the path only on success. At startup reportErrors is false, so an unreadable
    * remembered file is ignored and the path stays as passed in.
    */
   private void loadFiltersFile(String path, boolean reportErrors) {
      try (InputStream in = new FileInputStream(path)) {
         choices.putAll(ConfigParser.getLogFilters(in));
         externalFiltersFilePath = path;
         txtFiltersFile.setText(path);
         cboName.setItems(choices.keySet().toArray(new String[0]));
      } catch (Exception e) {
         if (reportErrors) {
            lblError.setText("Unable to read filters from " + path + ": " + e.getMessage());
         }
      }
   }

   /**
    * Acts only outside load, with at least two rows and fewer than MAX_ROWS; only the last row's
    * first connector counts, and setting it back to blank adds nothing.
    */
   private final Listener expansionListener = e -> {
      // A connector chosen on the last row opens one more row.
      if (!loading && rows.size() > 1 && rows.size() < MAX_ROWS
            && rows.get(rows.size() - 1).getBooleanConn(0) != BooleanConnector.SKIP) {
         addRow();
         relayout();
      }
   };

   private void addRow() {
      boolean first = rows.isEmpty();
      if (first) {
         // fills the first row's connector column, so the rows' terms line up
         rowFiller = new Label(rowsComposite, SWT.NONE);
      }
      // Every row gets NUM_CELLS_PER_ROW terms, the header font and the shared expansion listener.
      FilterDialogRow row = new FilterDialogRow(rowsComposite, first, NUM_CELLS_PER_ROW,
            JFaceResources.getHeaderFont(), expansionListener, 1);
      row.setEnabled(true);
      rows.add(row);
   }

   private void relayout() {
      rowsComposite.layout(true, true);
      // Before the dialog is visible only the layout is redone; once it is shown, the shell is
      // also resized to fit added rows.
      Shell shell = getShell();
      if (shell != null && shell.isVisible()) {
         shell.setSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
      }
   }

   /**
    * Shows a filter in the form, plus one empty row to extend it.
    */
   private void load(LogFilter filter) {
      // Rebuilds from scratch: old rows are cleared, the list is emptied and the filler is
      // disposed, so addRow starts again with a first row. Example: a filter of two rows gives
      // three rows, the third empty; one of five rows gives five, with no spare; one with no rows
      // gives two empty rows.
      loading = true;
      try {
         for (FilterDialogRow row : rows) {
            row.clear();
         }
         rows.clear();
         if (rowFiller != null) {
            rowFiller.dispose();
         }
         cboName.setText(filter.getName() == null ? "" : filter.getName());
         // At least one row, so an empty filter still shows a first row to type into.
         int numRows = Math.max(1, filter.getNumRows());
         for (int r = 0; r < numRows; r++) {
            addRow();
            FilterDialogRow row = rows.get(r);
            // A filter with no rows leaves its one row empty; a row with more terms than
            // NUM_CELLS_PER_ROW shows only the first ones.
            for (int c = 0; c < Math.min(NUM_CELLS_PER_ROW, r < filter.getNumRows() ? filter.getNumColumns(r) : 0); c++) {
               FilterItem item = filter.getFilterItem(r, c);
               // The first term of the first row has no connector, so only the others get one.
               if (r > 0 || c > 0) {
                  row.setBooleanConn(c, item.getBoolConnector());
               }
               row.setNegationFlag(c, item.isNegateFlagSet());
               row.setKeyword(c, item.getKeyword());
               row.setRegExFlag(c, item.isRegexFlagSet());
            }
         }
         if (rows.size() < MAX_ROWS) {
            addRow();
         }
         cboSurroundingLines.setText(Integer.toString(filter.getNumSurroundingLines()));
         lblError.setText("");
      } catch (Exception e) {
         // The form keeps whatever rows were built so far, and the finally block clears loading
         // either way.
         lblError.setText("Unable to show filter '" + filter.getName() + "': " + e.getMessage());
      } finally {
         loading = false;
      }
      relayout();
      // Focus goes to the first term of the first row.
      rows.get(0).setFocus(0);
   }

   /**
    * The filter in the form. Rows whose connector is blank are left out.
    */
   private LogFilter buildFilter(String name) {
      // Row 0 always counts, with a blank connector; a later row is kept only when its first
      // connector is set, and r numbers only the kept rows, so the filter has no gaps. Example:
      // form rows whose first connectors are blank, blank, AND give a two-row filter made of form
      // rows 0 and 2. In a kept row every term is copied, even one with a blank connector, which
      // checkFilter then ignores.
      LogFilter filter = new LogFilter(name, 0, NUM_CELLS_PER_ROW);
      int r = 0;
      for (int i = 0; i < rows.size(); i++) {
         FilterDialogRow row = rows.get(i);
         BooleanConnector rowConn = (i == 0) ? BooleanConnector.SKIP : row.getBooleanConn(0);
         if (i > 0 && rowConn == BooleanConnector.SKIP) {
            continue;
         }
         for (int c = 0; c < row.getColumnCount(); c++) {
            FilterItem item = new FilterItem();
            item.setBoolConnector(c == 0 ? rowConn : row.getBooleanConn(c));
            item.setNegateFlag(row.getNegationFlag(c));
            // Keywords are trimmed, so a keyword of spaces alone counts as empty in checkFilter.
            item.setKeyword(row.getKeyword(c).trim());
            item.setRegexFlag(row.getRegExFlag(c));
            filter.setFilterItem(r, c, item);
         }
         r++;
      }
      // A value that is not a number throws here, and buttonPressed reports it in the error label.
      filter.setNumSurroundingLines(Integer.parseInt(cboSurroundingLines.getText()));
      // The built filter is always marked enabled.
      filter.setFilterEnabled(true);
      return filter;
   }

   /**
    * Checks a filter before it is saved and applied: it needs a name, and every term in use (the
    * first one, and each one whose connector is not blank) needs a keyword, which must be a valid
    * regular expression when its RegEx box is checked.
    *
    * @return the message to show, or null when the filter is fine
    */
   public static String checkFilter(LogFilter filter) throws Exception {
      // The name is checked first, then the terms row by row and term by term, and only the first
      // problem found is reported. Positions in messages count from one, so row index 1, term
      // index 0 reads "term 1 of row 2".
      if (filter.getName() == null || filter.getName().trim().isEmpty()) {
         return "Please enter a name for the filter.";
      }
      for (int r = 0; r < filter.getNumRows(); r++) {
         for (int c = 0; c < filter.getNumColumns(r); c++) {
            FilterItem item = filter.getFilterItem(r, c);
            // A term skipped here is never checked, whatever its keyword.
            if ((r > 0 || c > 0) && item.getBoolConnector() == BooleanConnector.SKIP) {
               continue;
            }
            String where = "term " + (c + 1) + " of row " + (r + 1);
            if (item.getKeyword().trim().isEmpty()) {
               return "Please enter a keyword for " + where + ".";
            }
            // Plain keywords are not compiled, so "WARN[" passes as plain text and fails only as a
            // regular expression.
            if (item.isRegexFlagSet()) {
               try {
                  Pattern.compile(item.getKeyword());
               } catch (PatternSyntaxException e) {
                  return "The regular expression of " + where + " is not valid: " + e.getDescription();
               }
            }
         }
      }
      return null;
   }

   @Override
   protected void buttonPressed(int buttonId) {
      // The trimmed name is used for building, saving and deleting.
      String name = cboName.getText().trim();
      try {
         if (buttonId == FILTER_BTN_ID) {
            LogFilter filter = buildFilter(name);
            String message = checkFilter(filter);
            // An invalid filter keeps the dialog open with the message and saves nothing.
            if (message != null) {
               lblError.setText(message);
               return;
            }
            // Saved through the editor before the caller's map is updated, so a failing save
            // changes neither and leaves the dialog open with the error.
            editor.saveLogFilter(filter);
            namedLogFilters.put(name, filter);
            finish(FILTER_LABEL, filter);
         } else if (buttonId == DELETE_BTN_ID) {
            // Only this log's saved names can be deleted; names offered from other logs or a file
            // cannot.
            if (!namedLogFilters.containsKey(name)) {
               lblError.setText("This log has no saved filter named '" + name + "'.");
               return;
            }
            editor.deleteLogFilter(name);
            namedLogFilters.remove(name);
            choices.remove(name);
            cboName.setItems(choices.keySet().toArray(new String[0]));
            // The dialog stays open with an empty, unnamed form.
            load(new LogFilter("", 0, NUM_CELLS_PER_ROW));
         } else if (buttonId == UNFILTER_BTN_ID) {
            // back to an empty quick filter, switched off
            finish(UNFILTER_LABEL, new LogFilter("", 0, NUM_CELLS_PER_ROW));
         } else {
            // Cancel and any other button go to the base class, which leaves myLogFilter and
            // lastButtonPushed untouched.
            super.buttonPressed(buttonId);
         }
      } catch (Exception e) {
         // Any failure, including a surrounding-lines value that is not a number, keeps the dialog
         // open with its message.
         lblError.setText("Unable to update the filters of this log: " + e.getMessage());
      }
   }

   private void finish(String button, LogFilter filter) {
      // Sets the results before close so the getters hold them once open returns; the return code
      // is OK for Filter and for Unfilter.
      lastButtonPushed = button;
      myLogFilter = filter;
      setReturnCode(Window.OK);
      close();
   }

   /**
    * The filter passed in until Filter or Unfilter closes the dialog, then the filter it closed
    * with.
    */
   public LogFilter getMyLogFilter() {
      return myLogFilter;
   }

   /**
    * The label of the button that closed the dialog with OK.
    */
   public String getLastButtonPushed() {
      // Empty when the dialog closes any other way, such as with Cancel.
      return lastButtonPushed;
   }

   /**
    * The last filters file read without error, or the path passed in (empty for null) when none
    * was.
    */
   public String getExternalFiltersFilePath() {
      return externalFiltersFilePath;
   }
}
