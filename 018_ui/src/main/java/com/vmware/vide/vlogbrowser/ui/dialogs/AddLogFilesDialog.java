/*
 * A dialog that shows the log files already loaded in a LogTableViewer, lets the user pick more
 * local files with a file browser, and passes them to that viewer when Add is pressed.
 * createDialogArea builds a three-column grid, reading the loaded-files text and the log format
 * name from the viewer given to the constructor. The Browse listener fills txtLogFiles with a
 * ';'-joined list of full paths and stores the chosen directory as the recent "localhost"
 * directory in the plugin's log browser manager. buttonPressed rejects a blank list with a red
 * message in lblStatusMsg, and otherwise hands the list to the viewer and closes.
 */
package com.vmware.vide.vlogbrowser.ui.dialogs;

import com.vmware.vide.vlogbrowser.core.ILogBrowserManager;
import com.vmware.vide.vlogbrowser.core.LogBrowserPlugin;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddLogFilesDialog extends Dialog {

   public static final String DIALOG_TITLE      = "Add Log Files";
   public static final String ADD_LABEL         = "Add";
   public static final String CLOSE_ALIAS_LABEL = "Close";
   public static final String DIALOG_MESSAGE    =
      "Browse for local log files and click 'Add'";
   public static final String TEXT_INPUT_LABEL  = "Keyword: ";
   /**
    * Id of the Add button; buttonPressed treats any id other than CANCEL_ID or CLOSE_ID as Add.
    */
   public static final int    ADD_BTN_ID        = 1025;

   /**
    * Holds the paths to add, separated by ';'; filled by Browse or typed by hand, and read only
    * when Add is pressed.
    */
   private Text               txtLogFiles;

   private Button             btnLogFileBrowse;

   /**
    * Created last in createDialogArea but used by the txtLogFiles and Browse listeners; those only
    * fire once the whole area exists, so the field is set by then.
    */
   private Label              lblStatusMsg;

   /**
    * Supplies the loaded-files text and format name, and receives the added files; must be
    * non-null before the dialog area is built.
    */
   private LogTableViewer     myLogTableViewer = null;

   public AddLogFilesDialog(Shell parentShell, LogTableViewer logTableViewer) {
      super(parentShell);
      myLogTableViewer = logTableViewer;
   }


   @Override
   protected Control createDialogArea(Composite parent) {

      // The default area is given a three-column grid so each entry row reads label, field,
      // button; rows with fewer widgets use horizontalSpan to fill the width.
      Composite container = (Composite) super.createDialogArea(parent);
      GridLayout layout = new GridLayout();
      layout.marginWidth = 12;
      layout.marginHeight = 10;
      layout.numColumns = 3;
      layout.verticalSpacing = 5;
      container.setLayout(layout);

      //--label text indicating which files are currently loaded
      Label lblCurrentlyLoaded = new Label(container, SWT.NONE);
      lblCurrentlyLoaded.setText("&Currently loaded log files:");

      GridData gd = new GridData(GridData.FILL_HORIZONTAL);
      gd.horizontalSpan = 3;
      lblCurrentlyLoaded.setLayoutData(gd);

      Text txtCurrentlyLoaded =
         new Text(container, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY
            | SWT.H_SCROLL | SWT.V_SCROLL);
      txtCurrentlyLoaded.setData("name", "txtCurrentlyLoaded");
      txtCurrentlyLoaded.setText(myLogTableViewer.getLogFilesInfoStr().trim());
      // Painting the read-only field with the widget background makes it look like a display area
      // rather than an input.
      txtCurrentlyLoaded.setBackground(Display.getCurrent()
         .getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
      GridData gd3 = new GridData(GridData.FILL_HORIZONTAL);
      gd3.horizontalSpan = 3;
      gd3.widthHint = 500;
      gd3.heightHint = 200;
      txtCurrentlyLoaded.setLayoutData(gd3);
      txtCurrentlyLoaded.pack();

      //--files to load into the system
      Label lbllocalLogFiles = new Label(container, SWT.NONE);
      lbllocalLogFiles.setText("&Local log file(s):");
      GridData gdLocalLogFiles = new GridData();
      gdLocalLogFiles.verticalAlignment = SWT.TOP;
      gdLocalLogFiles.verticalIndent = 5;
      lbllocalLogFiles.setLayoutData(gdLocalLogFiles);

      txtLogFiles = new Text(container, SWT.SINGLE | SWT.BORDER);
      txtLogFiles.setData("name", "txtLogFile");
      txtLogFiles.setEditable(true);

      gd = new GridData(GridData.FILL_HORIZONTAL);
      gd.widthHint = 250;
      txtLogFiles.setLayoutData(gd);
      // Any key press clears a previous error, so the message disappears as soon as the user edits
      // the list.
      txtLogFiles.addListener(SWT.KeyDown, new Listener() {
         @Override
         public void handleEvent(Event e) {
            lblStatusMsg.setText("");
         }
      });

      btnLogFileBrowse = new Button(container, SWT.PUSH);
      btnLogFileBrowse.setData("name", "btnLogFileBrowse");
      btnLogFileBrowse.setText("&Browse...");
      btnLogFileBrowse.addListener(SWT.Selection, new Listener() {

         @Override
         public void handleEvent(Event e) {

            Shell outerShell = container.getShell();

            // SWT.MULTI allows picking several files; open() returns null when the user cancels,
            // which ends the handler without changing anything.
            FileDialog fileDialog = new FileDialog(outerShell, SWT.MULTI);
            fileDialog.setText("Select File(s)");

            final ILogBrowserManager manager =
               LogBrowserPlugin.getDefault().getLogBrowserManager();
            // Browsing starts in the directory last used for "localhost".
            final String recentDir =
               manager.getRecentHostDir("localhost");
            fileDialog.setFilterPath(recentDir);

            String selectedFileName = fileDialog.open();
            if (selectedFileName == null) {
               return;
            }

            // getFileNames gives names relative to the filter path, and they are sorted in natural
            // String order, which is case-sensitive: {"b.log", "A.log"} becomes "A.log", "b.log".
            String[] fileNames = fileDialog.getFileNames();
            List<String> fileList = new ArrayList<String>(fileNames.length);
            for (String fileName : fileNames) {
               fileList.add(fileName);
            }
            Collections.sort(fileList);
            fileNames = fileList.toArray(new String[fileList.size()]);

            if (fileNames == null || fileNames.length == 0) {
               return;
            }

            String path = fileDialog.getFilterPath();
            final String fileSeparator =
               System.getProperty("file.separator");

            // The directory is saved before the paths are built, so the next Browse opens here
            // even if Add is never pressed.
            manager.setRecentHostDir("localhost", path);

            // With path /var/log, separator '/' and files a.log, b.log this builds
            // "/var/log/a.log;/var/log/b.log", which replaces whatever the field held.
            StringBuffer fileNameBuff = new StringBuffer(100);
            for (String fileName : fileNames) {
               if (fileNameBuff.length() > 0) {
                  fileNameBuff.append(';');
               }
               String fullPath = path + fileSeparator + fileName;
               fileNameBuff.append(fullPath);
            }
            txtLogFiles.setText(fileNameBuff.toString());
            lblStatusMsg.setText("");

         }
      });

      Label logFormat = new Label(container, SWT.NONE);
      logFormat.setText("Log format:");

      GridData gd2 = new GridData();
      gd2.horizontalAlignment = GridData.BEGINNING;
      gd2.horizontalSpan = 1;
      logFormat.setLayoutData(gd2);

      final Label logFormatNameLabel = new Label(container, SWT.NONE);
      logFormatNameLabel.setText(myLogTableViewer.getLogFormatName());

      GridData gd4 = new GridData();
      gd4.horizontalAlignment = GridData.FILL;
      gd4.horizontalSpan = 2;
      logFormatNameLabel.setLayoutData(gd4);

      // Red and spanning all three columns; empty until Add finds no input.
      lblStatusMsg = new Label(container, SWT.NONE);
      lblStatusMsg.setText("");
      lblStatusMsg.setForeground(Display.getCurrent().getSystemColor(
         SWT.COLOR_RED));
      GridData gd1 = new GridData();
      gd1.horizontalAlignment = GridData.FILL;
      gd1.horizontalSpan = 3;
      lblStatusMsg.setLayoutData(gd1);

      return container;

   }


   // configures shell window to add dialog title
   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText(DIALOG_TITLE);
   }


   protected void createButtonsForButtonBar(Composite parent) {
      // Add is the default button, so pressing Enter in the dialog triggers the Add path in
      // buttonPressed.
      createButton(parent, ADD_BTN_ID, ADD_LABEL, true); // default button
      createButton(parent, IDialogConstants.CLOSE_ID, CLOSE_ALIAS_LABEL, false);
   }


   /**
    * Closes dialog box based on the button pressed
    */
   @Override
   protected void buttonPressed(int buttonId) {
      // Cancel and Close both go through cancelPressed, which closes the dialog without adding
      // anything.
      if (buttonId == IDialogConstants.CANCEL_ID) {
         super.cancelPressed();
      } else if (buttonId == IDialogConstants.CLOSE_ID) {
         super.cancelPressed();
      } else { // Add button pressed

         // A blank or whitespace-only list keeps the dialog open; pack(true) resizes the label so
         // the whole message shows.
         if (txtLogFiles.getText().trim().equals("")) {
            lblStatusMsg
               .setText("Input Error: please choose log files from the local disk");
            lblStatusMsg.pack(true);
            return;
         }

         // The trimmed list is passed with the source tag "Local", and the dialog closes only
         // after this call returns.
         myLogTableViewer.addLogFilesToTable("Local",
            txtLogFiles.getText().trim());

         super.close();
      }
   }
}
