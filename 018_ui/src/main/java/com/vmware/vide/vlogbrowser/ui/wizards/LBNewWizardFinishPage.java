package com.vmware.vide.vlogbrowser.ui.wizards;

import com.vmware.vide.vlogbrowser.core.fileops.LogFileManager;
import com.vmware.vide.vlogbrowser.core.fileops.LogxFileSetCreator;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;
import com.vmware.vide.vlogbrowser.ui.LogBrowserUiPlugin;
import com.vmware.vide.vlogbrowser.ui.dialogs.LogDialog;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "Finish" page of the Log Browser New Log Analysis Wizard.
 * <p>
 * Shows a list of (creatable) .logx files and enables the user to choose one or
 * more to create in the chosen parent project.
 */
public class LBNewWizardFinishPage extends WizardPage {

   // Logger
   private final static Logger logger = LoggerFactory
            .getLogger(LBNewWizardFinishPage.class);

   // Parent wizard
   private LogBrowserNewWizard myParentWizard;

   // Widgets
   private TableViewer lxTableViewer;
   /**
    * Taken from logCreator once, in the constructor, and never reassigned. The table input,
    * updateStatus() and the wizard's performFinish() all read this list.
    */
   private List<LogxFile> myLxFiles;

   /** Class used to create .logx file information and create .logx files **/
   private LogxFileSetCreator logCreator;

   // Saved previous wizard pages, used by getPreviousPage()
   private IWizardPage firstPage;
   /**
    * Kept only so getPreviousPage() can go back to the right page, which depends on the chosen log
    * format.
    */
   private IWizardPage pathPage;

   // Columns of table viewer
   private TableViewerColumn[] fColumns;
   private Label notFoundLogxLabel;

   /**
    * Column indexes in table order. They must match the order the columns are created in
    * createControl(), because each TableViewerColumn is appended. LogxEditingSupport also uses
    * them to pick the editor and the LogxFile field.
    */
   static final int COLUMN_CREATE = 0;
   static final int COLUMN_HOST = 1;
   static final int COLUMN_FILE = 2;
   static final int COLUMN_OPEN = 3;

   /**
    * Sizes fColumns, so it must be one more than the highest COLUMN_* index.
    */
   private static final int COLUMNS_COUNT = 4;

   // Fixed text in page
   private static final String HEADER_TITLE = "Summary";
   /**
    * MessageFormat pattern in which {0} becomes the chosen project container. A literal single
    * quote added to this text would have to be doubled.
    */
   private static final String HEADER_MSG = "Select the .logx files you want to be created in the"
            + " parent project {0}";

   /**
    * Constructor taking selection and pages from previous wizard pages.
    */
   public LBNewWizardFinishPage(ISelection selection, IWizardPage firstPage,
            IWizardPage pathPage) {
      super("LogBrowserNewWizardFinishPage");
      setTitle(HEADER_TITLE);
      setDescription("This wizard creates one or more new log analysis "
               + "configuration files (.logx files).");
      setImageDescriptor(LogBrowserUiPlugin.getImageDescriptor("/icons/wizard.png"));
      // Created before createControl() runs so that myLxFiles is never null when updateStatus()
      // walks it.
      this.logCreator = new LogxFileSetCreator();
      myLxFiles = logCreator.getLxFiles();
      this.firstPage = firstPage;
      this.pathPage = pathPage;
   }

   /**
    * Build the page contents: a table showing one line for each .logx file
    * that can be created, with a column for each attribute plus a column with
    * a checkbox to select the file for creation.
    */
   @Override
   public void createControl(Composite parent) {

      // Done here, not in the constructor, because the wizard is only attached when addPage() is
      // called. Any wizard other than LogBrowserNewWizard fails this cast.
      myParentWizard = (LogBrowserNewWizard) getWizard();

      // Create container for page contents
      Composite container = new Composite(parent, SWT.NONE);
      final int numColumns = 3;
      GridLayout layout = new GridLayout(numColumns, /* columns not of equal width */false);
      container.setLayout(layout);
      setControl(container);

      // Create descriptive label
      Label descr = new Label(container, SWT.NONE);
      descr.setText("&Select log analysis configuration files to create and open:");
      // The small width hint keeps the label from widening the page. FILL and the span then
      // stretch it across every grid column.
      GridData data1 = new GridData(32, SWT.DEFAULT);
      data1.horizontalAlignment = GridData.FILL;
      data1.horizontalSpan = numColumns;
      descr.setLayoutData(data1);

      // Create list of .logx files for editing
      int tableStyles = SWT.NONE;
      tableStyles |= SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER;
      lxTableViewer = new TableViewer(container, tableStyles);
      GridData data2 = new GridData();
      data2.grabExcessVerticalSpace = true;
      data2.grabExcessHorizontalSpace = true;
      data2.horizontalAlignment = GridData.FILL;
      data2.verticalAlignment = GridData.FILL;
      lxTableViewer.getTable().setLayoutData(data2);

      // Listener used when an editable column's data is changed
      Listener myEditListener = new Listener() {
          @Override
          public void handleEvent(Event event) {
              // Only the SetData event that LogxEditingSupport sends after storing a value
              // triggers a status recheck.
              if (event.type == SWT.SetData) {
                  updateStatus(/* force recomputation of status */null);
              }
          }
      };

      fColumns = new TableViewerColumn[COLUMNS_COUNT];

      // Create 'create' (select box) column
      fColumns[COLUMN_CREATE] = new TableViewerColumn(lxTableViewer, SWT.NONE);
      fColumns[COLUMN_CREATE].getColumn().setWidth(75);
      fColumns[COLUMN_CREATE].getColumn().setText("Create");
      fColumns[COLUMN_CREATE].getColumn().setToolTipText("If checked, the .logx file "
               + "specified in this row will be created in the project. If unchecked, it "
               + "will be ignored.");
      // Toggling Create passes the listener, because it can change whether Finish is allowed.
      LogxEditingSupport lxEnableEditing = new LogxEditingSupport(lxTableViewer,
               COLUMN_CREATE, myEditListener);
      fColumns[COLUMN_CREATE].setEditingSupport(lxEnableEditing);

      // Create 'host (log format)' column
      fColumns[COLUMN_HOST] = new TableViewerColumn(lxTableViewer, SWT.NONE);
      fColumns[COLUMN_HOST].getColumn().setWidth(200);
      fColumns[COLUMN_HOST].getColumn().setText("Host (Log Format)");

      // Create 'new file name' column
      fColumns[COLUMN_FILE] = new TableViewerColumn(lxTableViewer, SWT.NONE);
      fColumns[COLUMN_FILE].getColumn().setWidth(225);
      fColumns[COLUMN_FILE].getColumn().setText("New File Name");
      fColumns[COLUMN_FILE].getColumn().setToolTipText("Name of the .logx file that will "
               + "be created in project. You can then open that file in Log Analysis "
               + "to view and analyze the underlying log entries.");
      // Editing a name rechecks the file names and may set or clear the error message.
      LogxEditingSupport lxNameEditing = new LogxEditingSupport(lxTableViewer,
               COLUMN_FILE, myEditListener);
      fColumns[COLUMN_FILE].setEditingSupport(lxNameEditing);

      // Create 'open' (select box) column
      fColumns[COLUMN_OPEN] = new TableViewerColumn(lxTableViewer, SWT.NONE);
      fColumns[COLUMN_OPEN].getColumn().setWidth(75);
      fColumns[COLUMN_OPEN].getColumn().setText("Open");
      fColumns[COLUMN_OPEN].getColumn().setToolTipText("Check this box to open Log Analysis "
               + " for this file after completion of this wizard.");
      // No listener here: the Open flag does not affect the page status.
      fColumns[COLUMN_OPEN].setEditingSupport(new LogxEditingSupport(lxTableViewer,
               COLUMN_OPEN));

      Table table = lxTableViewer.getTable();
      table.setHeaderVisible(true);
      table.setLinesVisible(true);

      // Holds the Select/Deselect buttons in the grid cell to the right of the table.
      Composite composite = new Composite(container, SWT.NONE);
      composite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
      GridLayout gl_composite = new GridLayout(1, false);
      gl_composite.marginWidth = 0;
      gl_composite.marginHeight = 0;
      composite.setLayout(gl_composite);

      Button selectAll = new Button(composite, SWT.NONE);
      selectAll.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            selectAll(true);
         }
      });
      selectAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      selectAll.setText("Select &All");

      Button deselectAll = new Button(composite, SWT.NONE);
      deselectAll.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            selectAll(false);
         }
      });
      deselectAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      deselectAll.setText("&Deselect All");

      // Takes up the remaining vertical space so the buttons stay at the top of their column.
      Label vfiller = new Label(composite, SWT.NONE);
      vfiller.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));

      // Set content and label providers for the table viewer
      lxTableViewer.setContentProvider(new LogxContentProvider());
      lxTableViewer.setLabelProvider(new LogxLabelProvider());

      notFoundLogxLabel = new Label(container, SWT.NONE);
      notFoundLogxLabel.setText("* Entries in red were not found in the host.");
      GridData data3 = new GridData();
      data3.horizontalSpan = 3;
      notFoundLogxLabel.setLayoutData(data3);
      // Stays hidden until checkIfLogxFilesExistAndUpdateCreateSelection() finds an entry without
      // log files.
      notFoundLogxLabel.setVisible(false);

      // The list is normally still empty at this point, so the page starts with the "at least one
      // row" error and Finish disabled.
      updateStatus(/* Recompute showing of error message, etc. */null);
   }

   /**
    * Make this page visible (or not).
    * <p>
    * When the page is being made visible, we compute the list of files that
    * can be created and fill in their default values, which depend on fields
    * entered on earlier Wizard pages. Since anything could have been entered
    * on the previous pages, the (potentially) time-consuming file list
    * creation work is done every time the page is made visible.
    */
   @Override
   public void setVisible(boolean visible) {
      // Update contents only when the page is being shown
      if (visible) {
         // If this fails, the table still shows whatever entries the list holds. The dialog does
         // not block, so the page is still shown.
         try {
            addLogxFilesToList();
         } catch (Exception e) {
            LogDialog dialog = new LogDialog(getShell(), "Logx Error", null,
                     "Error creating .logx file list", SWT.ICON_ERROR,
                     new String[] { IDialogConstants.OK_LABEL }, 0);
            dialog.setMessage("The .logx file list could not be created due to an error: "
                     + e.getMessage());
            dialog.setBlockOnOpen(false);
            dialog.open();
            e.printStackTrace();
         }

         // Set again on every show: entries and their Create flags may have changed since the last
         // time.
         lxTableViewer.setInput(myLxFiles);
         lxTableViewer.refresh();

         // Show the header message naming the chosen project
         String msg = MessageFormat.format(HEADER_MSG, myParentWizard.getChosenProjectContainer());
         setMessage(msg);
      }

      // Make the page visible if requested
      super.setVisible(visible);
      // Runs on hide as well as show, and after the list rebuild, because that rebuild rewrites
      // the Create flags.
      updateStatus(/* Recompute showing of error messages, etc. */null);
   }

   /**
    * Update the page's error message and the "Finish" button. At least one
    * .logx file must be marked to be created; if not, that's considered an
    * error. Otherwise the .logx file names are checked.
    * 
    * @param message
    *           Ignored; the message is always recomputed.
    */
   private void updateStatus(String message) {

      // Check to see whether at least one .logx file to be created
      boolean atLeastOneIsEnabled = false;
      // An empty list leaves this false, which disables Finish.
      for (LogxFile lxFile : myLxFiles) {
         if (lxFile.isCreateThisFile()) {
            atLeastOneIsEnabled = true;
            break;
         }
      }

      // If not, nothing can be created
      if (!atLeastOneIsEnabled) {
         message = "At least one of the rows must be enabled.";
      }

      // Else, check the .logx file names
      else {
         // File names are only checked when at least one row is enabled. Otherwise the "enable a
         // row" message takes priority.
         message = checkLogxFilenames();
      }

      // Update wizard's error icon and message
      setErrorMessage(message);

      // Update wizard's 'Finish' button - grey it out if error (see above)
      setPageComplete(message == null);
   }

   /**
    * Check the names of the .logx files to be created in the chosen project.
    * Return an error message describing the problem, if any.
    * 
    * @return Formatted error message if problems found; else null.
    */
   private String checkLogxFilenames() {
      // Current project container is needed to check for existing files
      logCreator.setProject(myParentWizard.getChosenProjectContainer());
      // The project is set again first because the user may have gone back and picked another one
      // since the list was built.
      return logCreator.checkLogxFilenames();
   }

   /**
    * Add the selected or entered .logx file information to the list of .logx
    * files that can be created when this page is being "made visible", as
    * described in setVisible().
    * 
    * @throws Exception
    *            If there was an error creating the logx file list for one or
    *            more log formats
    */
   private void addLogxFilesToList() throws Exception {
      // Create the set of files based on source host and type, plus selected
      // or entered file type.
      String hostname = myParentWizard.getChosenSrcHost();
      LogxFile selectedFormat = myParentWizard.getSelectedLogFormat();
      String selectedFormatName = myParentWizard.getSelectedLogFormatName();
      String tgzFilepath = myParentWizard.getTGZFilepath();
      String parentDir = myParentWizard.getParentDir();
      String filePatterns = myParentWizard.getFilePatterns();
      // The project must be set before the list is built.
      logCreator.setProject(myParentWizard.getChosenProjectContainer());
      logCreator.addLogxFilesToList(hostname, selectedFormat, selectedFormatName,
               tgzFilepath, parentDir, filePatterns);

      // Check to see if the log files of each .logx file exist in the host.
      checkIfLogxFilesExistAndUpdateCreateSelection();
   }

   /**
    * Check if each .logx file in the list has at least one corresponding log
    * file in the host, and record the result in the file.
    * <p>
    * As a side effect (!), the file's Create checkbox (flag) is accordingly
    * updated as a result of the determination of available log files.
    */
   private void checkIfLogxFilesExistAndUpdateCreateSelection() {
      // Check each creatable .logx file entry to see if it matches any log files
      // in the host.
      boolean notFoundLabelVisible = false;
      for (LogxFile lxFile : myLxFiles) {

         // Create a ConfigParser representing the configuration file for the
         // attributes in lxFile.
         ConfigParser cfgParser;
         boolean logFilesExist = true;
         try {
            // If no parser can be made, the entry is skipped. It keeps its previous Create and
            // log-files-exist flags and has no effect on the red-entries label.
            cfgParser = LogxFileSetCreator.createParserForLogxFile(lxFile);
         } catch (Exception e) {
            logger.error("Error creating parser for lxFile", e);
            continue;
         }

         // Check if there is at least one log file in the host.
         try {
            LogFileManager manager = new LogFileManager(cfgParser);
            List<RAFile> raFiles = manager.getFileList();
            // A null or empty file list counts as "no log files", the same as an exception below.
            if (raFiles == null || raFiles.size() == 0) {
               logFilesExist = false;
            }
         } catch (Exception e) {
            // Logged only at info level: a failure here is treated as "no log files", not as an
            // error.
            logger.info("Log format " + lxFile.getLogFormatName()
                     + " appears not to have any log files.", e);
            logFilesExist = false;
         }

         // Only files with existing log files are selected for creation, and
         // the label at the bottom of the table must be made visible if any
         // are missing.
         lxFile.setCreateThisFile(logFilesExist);
         // Remember whether log files exist; "Select All" skips entries without them.
         lxFile.setLogFilesExist(logFilesExist);
         // Any one entry with no log files makes the red-entries label visible.
         notFoundLabelVisible = notFoundLabelVisible || !logFilesExist;
      }

      // Make the "*" label visible if any entries were not found.
      notFoundLogxLabel.setVisible(notFoundLabelVisible);
   }

   /**
    * Return the list of .logx files that can be created, if the user so
    * chooses..
    * 
    * @return List of LogxFiles
    */
   protected List<LogxFile> getLogxFileList() {
      return myLxFiles;
   }

   /**
    * Override method to return the previous page. This method always returns
    * either the page saved as <i>firstPage</i>, or <i>pathPage</i>, depending
    * on the selected log format.
    */
   @Override
   public IWizardPage getPreviousPage() {
      // Exact text comparison: the start page must report this literal name for the standard
      // collection.
      if (myParentWizard.getSelectedLogFormatName().equals(
               "[Standard Log Collection]")) {
         return firstPage;
      } else {
         return pathPage;
      }
   }

   /**
    * Override method to return the "next" page. Since there is no "next" page,
    * this method always returns null.
    */
   @Override
   public IWizardPage getNextPage() {
      // Returning null disables the Next button, since this is the last page.
      return null;
   }

   /**
    * Use the "Select All" and "Deselect All" buttons to select all or none of
    * the .logx files for creation. If no log files exist for a .logx file,
    * its "Create" and "Open" checkboxes are not changed.
    * 
    * @param select
    *           Indicates whether to set all files to create and open (true)
    *           or to deselect them all.
    */
   private void selectAll(boolean select) {
      // Entries without log files keep their Create and Open values. Those that have them get both
      // flags set to the same value.
      for (int i = 0; i < myLxFiles.size(); i++) {
         LogxFile lxFile = myLxFiles.get(i);
         if (lxFile.logFilesExist()) {
            lxFile.setCreateThisFile(select);
            lxFile.setOpenEditor(select);
         }
      }
      // Refresh so the checkboxes redraw, then recompute status, because the Create flags decide
      // whether Finish is enabled.
      lxTableViewer.refresh();
      updateStatus(/* force recomputation of status */null);
   }

}
