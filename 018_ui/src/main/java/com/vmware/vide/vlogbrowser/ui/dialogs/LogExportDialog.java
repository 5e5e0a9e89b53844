/*
 * Builds and runs the dialog that writes the log shown in a log browser editor to a file in a
 * chosen export format. The user picks filtered or all events, whether to include extra lines, a
 * format and a target path, and pressing Export runs the export. The export reads every widget
 * value on the UI thread, then hands them to a background runnable under a progress dialog. That
 * runnable streams the rows through an ILogExport service in a fixed start, export, end order and
 * reports the result back on the UI thread. The extra-lines choice and the last browsed directory
 * are remembered for later dialogs.
 */
package com.vmware.vide.vlogbrowser.ui.dialogs;

import com.vmware.vide.utils.resource.ResourceUtils;
import com.vmware.vide.vlogbrowser.core.ILogBrowserManager;
import com.vmware.vide.vlogbrowser.core.LogBrowserPlugin;
import com.vmware.vide.vlogbrowser.core.export.EnumLogExport;
import com.vmware.vide.vlogbrowser.core.export.ILogEntryAccessor;
import com.vmware.vide.vlogbrowser.core.export.ILogExport;
import com.vmware.vide.vlogbrowser.core.export.LogExportException;
import com.vmware.vide.vlogbrowser.core.export.LogExportFactory;
import com.vmware.vide.vlogbrowser.core.export.LogItemAdaptor;
import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.script.api.ILogBrowserScriptRecorder;
import com.vmware.vide.vlogbrowser.core.script.api.LogBrowserScriptRecorderManager;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogExportDialog extends Dialog {
    private static final Logger logger = LoggerFactory.getLogger(LogExportDialog.class);
    
    /**
     * Static, so the last choice is shared by every instance of this dialog in the running JVM and
     * seeds the checkbox the next time one opens.
     */
    private static boolean includeExtraLinesInExport = false;

    /**
     * The source of the log rows, the file-name suggestion and the shell used to parent message
     * boxes.
     */
    private LogBrowserEditor logBrowserEditor;

    private Button btnExportFilteredEvents;
    private Button btnExportAllEvents;
    private Button btnExportExtraLines;

    private Text textFileLocation;

    private Combo comboFormat;
    private Button btnBrowse;
	/**
	 * Stays null while createDialogArea runs, because JFace builds the button bar only after the
	 * dialog area; the location listener below reads it only once the user edits the text.
	 */
	private Button btnExport;

    public LogExportDialog(Shell parentShell, LogBrowserEditor logBrowserEditor) {
        super(parentShell);
        this.logBrowserEditor = logBrowserEditor;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));

        Group grpContentOptions = new Group(container, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
        grpContentOptions.setLayoutData(gridData);
        grpContentOptions.setText("Options");
        grpContentOptions.setLayout(new FillLayout(SWT.HORIZONTAL));
        
        btnExportFilteredEvents = new Button(grpContentOptions, SWT.RADIO);
        btnExportFilteredEvents.setText("Filtered events");
        btnExportFilteredEvents.setSelection(true);
        
        btnExportAllEvents = new Button(grpContentOptions, SWT.RADIO);
        btnExportAllEvents.setText("All events");
        
        btnExportExtraLines = new Button(grpContentOptions, SWT.CHECK);
        btnExportExtraLines.setText("Include Extra Lines");
        btnExportExtraLines.setSelection(includeExtraLinesInExport);
        btnExportExtraLines.setToolTipText("For log entries that span multiple lines, only the first line is included by default.  If this is selected, the additional lines are also included in the export.");

        Group grpFile = new Group(container, SWT.NONE);
        grpFile.setLayout(new GridLayout(4, false));
        gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
        grpFile.setLayoutData(gridData);
        grpFile.setText("File");

        Label lblFormat = new Label(grpFile, SWT.NONE);
        lblFormat.setText("Format:");

        comboFormat = new Combo(grpFile, SWT.READ_ONLY);
        gridData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
        gridData.widthHint = 125;
        comboFormat.setLayoutData(gridData);
        // Each combo entry stores its enum under its description as the data key, so the selected
        // text can be turned back into the enum with getData(getText()).
        for (EnumLogExport type : EnumLogExport.values()) {
            comboFormat.add(type.getDescription());
            comboFormat.setData(type.getDescription(), type);
        }
        comboFormat.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A read-only combo starts with no selection, so Browse and Location stay disabled
                // until a format is chosen; this also keeps formatType non-null when Browse is
                // pressed.
                if (!comboFormat.getText().isEmpty()) {
                    btnBrowse.setEnabled(true);
                    textFileLocation.setEnabled(true);
                }
            }
        });
        new Label(grpFile, SWT.NONE);

        Label lblFileLocation = new Label(grpFile, SWT.NONE);
        gridData = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
        lblFileLocation.setLayoutData(gridData);
        lblFileLocation.setText("Location:");

        textFileLocation = new Text(grpFile, SWT.BORDER);
        gridData = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
        gridData.widthHint = 190;
        textFileLocation.setLayoutData(gridData);
        textFileLocation.setEnabled(false);
        textFileLocation.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Export is enabled only while the path is non-empty, so export() never runs with
                // an empty location.
                btnExport.setEnabled(!textFileLocation.getText().isEmpty());
            }
        });

        btnBrowse = new Button(grpFile, SWT.NONE);
        btnBrowse.setText("Browse...");
        btnBrowse.setEnabled(false);
        btnBrowse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog fileDialog = new FileDialog(logBrowserEditor.getSite().getShell(), SWT.SAVE);
                fileDialog.setText("Select a file to export current log");
                EnumLogExport formatType = (EnumLogExport) comboFormat.getData(comboFormat.getText());
                // Suggests the editor title without its last extension plus the format's option
                // string, and filters the listing to that format's extension.
                fileDialog.setFileName(getLogFileName() + "." + formatType.getOption());
                fileDialog.setFilterExtensions(new String[] { formatType.getExtension() });
                
                //Attempt to resolve the last used export directory.  If no valid
                //setting is found, default to the workspace root directory.
                ILogBrowserManager lbManager = LogBrowserPlugin.getDefault().getLogBrowserManager();
                // Recent directories are stored per host; exports always use the "localhost" key.
                String recentDir = lbManager.getRecentHostDir("localhost");
                if (recentDir != null && !recentDir.isEmpty()){
                    fileDialog.setFilterPath(recentDir);
                } else {
                    URI workspaceUri = ResourcesPlugin.getWorkspace().getRoot().getLocationURI();
                    // Converts the workspace root URI into a plain file-system path, since the
                    // file dialog expects a path rather than a URI.
                    String workspacePathString = new File(workspaceUri).getAbsolutePath();
                    fileDialog.setFilterPath(workspacePathString);
                }
                
                // Null means the user cancelled, which leaves the current location text unchanged.
                String selected = open(fileDialog);
                if (selected != null){ 
                    textFileLocation.setText(selected);                    
                    try {
                        //Update our settings with the most recently used file directory
                        //so we can present the user with reasonable default behaviour in
                        //future incarnations of this dialog
                        File parentFile = new File(selected).getParentFile();                        
                        // getParentFile is null for a bare file name, and the directory may not
                        // exist yet, so only an existing parent is stored.
                        if( parentFile != null && parentFile.exists()) {                     
                            lbManager.setRecentHostDir("localhost", parentFile.getAbsolutePath());
                        }                                        
                    } catch (Exception ex){
                        logger.error("Error trying to persist directory setting", ex);
                    }
                }
            }

            // Reopens the save dialog until the user cancels, which returns null, picks a file
            // that does not exist, or confirms overwriting an existing one; answering No shows the
            // dialog again.
            private String open(FileDialog fileDialog) {
                String fileName = null;
                boolean done = false;
                while (done == false) {
                    fileName = fileDialog.open();
                    if (fileName == null) {
                        done = true;
                    } else {
                        File file = new File(fileName);
                        if (file.exists()) {
                            MessageBox mb = new MessageBox(fileDialog.getParent(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
                            mb.setMessage(fileName + " already exists. Do you want to replace it?");
                            done = mb.open() == SWT.YES;
                        } else {
                            done = true;
                        }
                    }
                }
                return fileName;
            }
        });

        return container;
    }

    // override method to use "Export" and "Cancel" buttons instead of "OK" and "Cancel"
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Reuses OK_ID under an "Export" label, so buttonPressed can treat it as the confirm
        // button and the base class closes the dialog afterwards.
        this.btnExport = createButton(parent, IDialogConstants.OK_ID, "Export", true);
        this.btnExport.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Export log file");
    }

    @Override
    protected Point getInitialSize() {
        return new Point(450, 240);
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            // export() finishes, including its modal progress dialog, before super.buttonPressed
            // closes this dialog, so the widgets are still readable inside it.
            export();
        }
        super.buttonPressed(buttonId);
    }

    private void export() {
        // Every widget value is read here on the UI thread, because the runnable in runService
        // runs on a worker thread that cannot touch SWT widgets.
        String filePath = textFileLocation.getText();
        boolean isFiltered = btnExportFilteredEvents.getSelection();
        boolean exportExtraLines = btnExportExtraLines.getSelection();
        
        //Persist the most recent extra lines setting for subsequent export calls
        //during this session only.
        includeExtraLinesInExport = exportExtraLines;
        
        // Turns the selected description back into its enum via the data stored when the combo was
        // filled.
        EnumLogExport formatType = (EnumLogExport) comboFormat.getData(comboFormat.getText());
        
        LogTableViewer viewer = logBrowserEditor.getLogTableViewer();
        
        // Without a table viewer there are no rows or log format to export, so the user sees an
        // error and the dialog still closes.
        if(viewer == null) {
            String errorMessage = "Unable to export log file: " + getLogFileName();
            logger.error(errorMessage);            
            MessageDialog.openError(logBrowserEditor.getSite().getShell(), "Error", errorMessage);
            return;
        }
        
        LogFormat logFormat = viewer.getLogFormat();

        List<LogItem> logItems = null;        
        if (isFiltered) {
            logItems = (List<LogItem>) viewer.getFilterList();
        } else {
            // if "All events" is selected, use the original un-filtered list
            logItems = viewer.getFilterList().getUnfiltered();
        }
        ILogExport exportService = LogExportFactory.getInstance().createService(formatType);
        try {
            // The export is recorded with project, resource, format option, path and the filtered
            // flag before it runs, so the record exists whether or not the write succeeds.
            ILogBrowserScriptRecorder recorder = LogBrowserScriptRecorderManager.getInstance().getRecorder();
            recorder.export(viewer.getProjectName(), viewer.getResourceName(), formatType.getOption(), filePath, isFiltered);
            runService(exportService, logItems, logFormat, filePath, exportExtraLines);
        } catch (LogExportException e) {
            logger.error(e.getMessage(), e);
        }
        // Refresh the parent so the workspace picks up the file written
        // directly to the file system
        ResourceUtils.refreshFileParent(filePath, null);
    }

    /**
     * Wraps the write in a runnable that the progress dialog runs forked and cancellable; errors
     * inside it are logged and shown to the user, and only a failure of the progress dialog itself
     * becomes a LogExportException.
     */
    private void runService(final ILogExport exportService, final List<LogItem> logItems, final LogFormat logFormat, final String filePath, final boolean emitExtraLines) throws LogExportException {
        IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                PrintStream outputStream = null;
                try {
                    // FileOutputStream creates or truncates the target, so an existing file the
                    // user agreed to replace is overwritten.
                    BufferedOutputStream bufferedStream = new BufferedOutputStream(new FileOutputStream(filePath));
                    outputStream = new PrintStream(bufferedStream);
                    // The service is driven in a fixed order: start with the stream, monitor and
                    // extra-lines flag, export the rows through the adaptor, then end.
                    exportService.start(outputStream, monitor, emitExtraLines);
                    ILogEntryAccessor logAccessor = new LogItemAdaptor(logItems, logFormat);
                    exportService.export(logAccessor);
                    exportService.end();
                    // Closing flushes the buffer, and PrintStream swallows write errors instead of
                    // throwing, so checkError is the only way to see a failed write; the
                    // IOException sends it into the error path.
                    outputStream.close();
                    if (outputStream.checkError()) {
                        throw new IOException("Error writing log file " + filePath);
                    }
                    // Dialogs must open on the UI thread, so success and error messages are posted
                    // with asyncExec from this worker thread.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            MessageDialog.openInformation(logBrowserEditor.getSite().getShell(), "Success", "Log file " + getLogFileName() + " was successfully exported to " + filePath);
                        }
                    });
                } catch (Exception e) {
                	final String errorMessage = e.getMessage();
                    // The stream is null if opening the file failed, and it may already be closed
                    // after a failed checkError; a second close is harmless for PrintStream.
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    logger.error(errorMessage, e);
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            MessageDialog.openError(logBrowserEditor.getSite().getShell(), "Error", errorMessage);
                        }
                    });
                }
            }
        };

        ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
        try {
            // The first true forks the runnable onto a separate thread and the second makes it
            // cancellable; the call blocks until the runnable returns.
            dialog.run(true, true, runnableWithProgress);
        } catch (InterruptedException e) {
        } catch (InvocationTargetException e) {
            throw new LogExportException("Error in the progress bar dialog", e);
        }
    }

    /**
     * Drops everything from the last dot, so a title such as "vmkernel.log" gives "vmkernel" and
     * "a.b.log" gives "a.b"; a title without a dot is returned unchanged.
     */
    private String getLogFileName() {
        String name = logBrowserEditor.getTitle();
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex >= 0) {
            name = name.substring(0, dotIndex);
        }
        return name;
    }
}
