package com.vmware.vide.vlogbrowser.ui.editors;

import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vide.utils.resource.ResourceUtils;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.model.LogSystemType;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.LogFormatException;
import com.vmware.vide.vlogbrowser.ui.LogBrowserUiPlugin;
import com.vmware.vide.vlogbrowser.ui.fileops.UiLogFileManager;
import com.vmware.vide.vlogbrowser.ui.runners.LogLoadRunner;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;
import com.vmware.vide.vxmleditor.editors.XMLEditor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;

public class LogBrowserEditor extends MultiPageEditorPart
implements IResourceChangeListener {
	
	private static final int TABLE_PAGE = 0;
	private static final int TEXT_PAGE = 1;
	
	private static final String LOG_BROWSER_STATUS_ID = "LogBrowserEditorStatusID";
	private static final String MUST_SAVE_EDITOR_MSG = "You must save the editor before switching to the log view";
	
	private TextEditor editor;
	private UiLogFileManager logFileMgr;
	private LogFormat myLogFormat;
	private LogTableViewer myLogTableViewer;
	private ConfigParser cfgParser;
	private Map<String, LogFilter> namedLogFilters;
	
	private boolean hasXmlError = false;
	private boolean hasConfigFileChangedSinceTableSync = false;

	// Lazily initialized in "getProjectName()"
	//
	
	private String prjName = null;
	
	public LogBrowserEditor()  {
		super();
		// Receives every workspace change; dispose removes the listener.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}
	
	private void removeProblemMarkers(IFile file) {
		// Failures are ignored; a marker that cannot be removed stays visible.
		try {
			file.deleteMarkers(
					IMarker.PROBLEM, 
					true, 
					IResource.DEPTH_INFINITE);
		} catch (CoreException ce) {
			// ignore the exception and continue
		}
	}
	
	private void removeProblemMarkers() {
		IEditorInput input = getEditorInput();
		if (null != input && input instanceof IFileEditorInput) {
			IFileEditorInput fileInput = (IFileEditorInput) input;
			IFile file = fileInput.getFile();
			removeProblemMarkers(file);
		}
	}
	
	private void createProblemMarker(int line, String msg) {
		IEditorInput input = getEditorInput();
		if (null != input && input instanceof IFileEditorInput) {
			IFileEditorInput fileInput = (IFileEditorInput) input;
			try {
				IFile file = fileInput.getFile();
				IMarker m = file.createMarker(IMarker.PROBLEM);
				
				// -1 when the error carries no line.
				m.setAttribute(IMarker.LINE_NUMBER, line);
				m.setAttribute(IMarker.MESSAGE, msg);
				m.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
				m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
				// The problems view is brought up each time a marker is created.
				showProblemsView();
			} catch (CoreException ce) {
				// ignore the exception and continue
			}
		}
	}
	
	private void createProblemMarker(LogFormatException lfe) {
		int line = lfe.getLine();
		String msg = lfe.getMessage();
		createProblemMarker(line, msg);
	}
	
	private void showProblemsView() {
		String problemsViewID = "org.eclipse.ui.views.ProblemView"; //$NON-NLS-1$
		try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
			.showView(problemsViewID);
		} catch (Exception e) {
			LogBrowserUiPlugin.log("Error showing problems view", e);
		}
	}
	
	void createLogTableViewerPage(int pageIndex) throws PartInitException {
		// Inserts an empty tab at index 0; syncTableViewerPage later installs its control with
		// setControl.
		addPage(TABLE_PAGE,null);
		setPageText(TABLE_PAGE, "Log Viewer");
		syncTableViewerPage();
	}
	
	void checkConfigFile() {
		// Used to check the XML editor contents, if it's saved
		hasXmlError = false;
		
		// Remove the exisitng problem markers
		removeProblemMarkers();
		
		// Parses the editor's in-memory document, not the file on disk.
		String editorText = 
			editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
				
		// Encodes with the platform default charset.
		byte editorByteArr[] = editorText.getBytes();
		InputStream configInputStream = new ByteArrayInputStream(editorByteArr);

		// Get file path for log browser config file of this editor
		IFile configIFile = ((FileEditorInput) editor.getEditorInput()).getFile();
		String filepath = configIFile.getLocation().toOSString();

		// A missing file counts as an error but gets no marker.
		if (!configIFile.exists()) {
			this.hasXmlError = true;
			return;
		}
		
		// Parse the config file.
		// If there are errors, create problem markers in the config file
		try {
			File cfgFile = new File(filepath);
			// A throwaway parser: this only checks validity and leaves cfgParser and the table
			// from the last sync in place.
			ConfigParser localParser = new ConfigParser(cfgFile, configInputStream);
			localParser.getLogFormat();
		} catch (Exception e) {
			hasXmlError = true;
			
			// Add a problem marker for the XML editor window, if there is 
			// a LogFormatException of some sort in the cause chain
			if (e instanceof LogFormatException) {
				LogFormatException lfe = (LogFormatException) e;
				createProblemMarker(lfe);
			} else if (null != e.getCause() && e.getCause() instanceof LogFormatException) {
				LogFormatException lfe = (LogFormatException) e.getCause();
				createProblemMarker(lfe);
			} else {
				createProblemMarker(-1, e.getMessage());
			}
		} 
	}
	
	void syncTableViewerPage() {
		// Used to grab the XML contents, if it's saved, and overwrite the table viewer
		this.hasXmlError = false;
		removeProblemMarkers();
				
		String editorText = 
			editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
				
		byte editorByteArr[] = editorText.getBytes();
		InputStream configInputStream = new ByteArrayInputStream(editorByteArr);
		
		// Create the composite that will hold the table viewer
		Composite composite = new Composite(getContainer(), SWT.NONE);
		
		// Reset the member variables that may have been previously created, releasing the open
		// random-access files of the previous format first
		try {
			if (null != this.myLogFormat)
				myLogFormat.closeAllRandAccFiles();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.cfgParser = null;
		this.myLogFormat = null;
		this.myLogTableViewer = null;
	
		// Set title for this page
		String title = getEditorInput().getName();
		setPartName(title);

		// Get file path for log browser config file of this editor
		IFile configIFile = ((FileEditorInput) editor.getEditorInput()).getFile();
		String filepath = configIFile.getLocation().toOSString();

		// A missing file returns before the page control is replaced, before the load job and
		// before the change flag is reset.
		if (!configIFile.exists()) {
			return;
		}
		
		// Parse the config file.
		// If there are errors, create problem markers in the config file
		try {
			File cfgFile = new File(filepath);
			cfgParser = new ConfigParser(cfgFile, configInputStream);

			logFileMgr = new UiLogFileManager(cfgParser);
			
			myLogFormat = cfgParser.getLogFormat();
			namedLogFilters = cfgParser.getLogFilters();
			
			// Create table viewer widget and layout
			this.myLogTableViewer = new LogTableViewer(this, composite, myLogFormat,
					logFileMgr, getSite(), namedLogFilters);
			
			// Change the selection provider to the new table viewer
			getSite().setSelectionProvider(myLogTableViewer.getJfaceTableViewer());
			
			// Beacon logging.
			//
			LogSystemType systemType = cfgParser.getSystemType();
			// Sends a comma-separated record "name,system,version" built from the parsed format.
			String logFileName = myLogFormat.getName();
			String system = systemType.getSystem();
			String version = systemType.getVersion();
			
			StringBuffer beaconSB = new StringBuffer();
			beaconSB.append(logFileName);
			beaconSB.append(",");
			beaconSB.append(system);
			beaconSB.append(",");
			beaconSB.append(version);
			HttpLogger.logActivity("vlogbrowser", "OpenLogFile", beaconSB.toString());
			//
			// End beacon logging.
		} catch (Exception e) {
			hasXmlError = true;
			// The user will need to rectify these errors in the xml editor
			// before being able to view the results in the table viewer
			
			// Add a problem marker for the XML editor window, if there is 
			// a LogFormatException of some sort in the cause chain
			if (e instanceof LogFormatException) {
				LogFormatException lfe = (LogFormatException) e;
				createProblemMarker(lfe);
			} else if (null != e.getCause() && e.getCause() instanceof LogFormatException) {
				LogFormatException lfe = (LogFormatException) e.getCause();
				createProblemMarker(lfe);
			} else {
				// No line numbers for this generic member exception
				createProblemMarker(-1, e.getMessage());
			}
		} 
		
		// Replace the existing page with the newly-created one
		setControl(TABLE_PAGE, composite);
		
		// The load job runs only after a clean parse, when myLogTableViewer has just been built.
		if (!this.hasXmlError) {
			// Schedule this job to load the table asynchronously
			LogLoadRunner llRunner = new LogLoadRunner(
								myLogTableViewer, false, "Loading Log Files...");

			llRunner.addJobChangeListener(new JobChangeAdapter() {
			         public void done(IJobChangeEvent event) {
			            IStatus result = event.getResult();
			            if (result.getCode() == IStatus.ERROR) {
			               LogBrowserUiPlugin.log(result.getException());
			            }
			         }
			   });
			
			llRunner.schedule();

		}
		// Reached only when the config file exists.
		this.hasConfigFileChangedSinceTableSync = false;
	}
	
	int createXMLEditorPage()
	throws PartInitException {
		// Create the XML editor window
		int pageIndex = addPage(editor, getEditorInput());
		setPageText(pageIndex, editor.getTitle());

		return pageIndex;
	}
	
	/**
	 * Creates the pages of the multi-page editor.
	 */
	protected void createPages() {
		try {
			// Called on startup
			IEditorInput input = getEditorInput();
			if (null != input && input instanceof IFileEditorInput) {
				IFileEditorInput fileInput = (IFileEditorInput) input;
				try {
					IFile file = fileInput.getFile();
					// Refreshes an out-of-sync file so the XML editor opens the contents on disk.
					if (!file.isSynchronized(IResource.DEPTH_ONE)) {
						file.refreshLocal(IResource.DEPTH_ONE, null);
					}
				} catch (CoreException e) {
					// If the refresh fails, continue on
				}
			}

			// Create the XML editor
			this.editor = new XMLEditor();
			
			// Create the XML editor page
			createXMLEditorPage();

			// Create the table viewer page in front of it
			createLogTableViewerPage(TABLE_PAGE);
			
			// Activating the context for this command set.
			//
			IContextService contextService = getSite().getService(IContextService.class);
			// Activates the key-binding context for this editor's commands.
			contextService.activateContext("com.vmware.vide.vlogbrowser.contexts.kb");
			//
			// End activating the context for this command set.
		} catch (PartInitException e) {
			e.printStackTrace();
			LogBrowserUiPlugin.log(e);
		}
	}
	
	/*
	 * Switching to the table viewer page is refused while the editor
	 * text is dirty or the configuration has errors; the XML page
	 * is shown instead.
	 */
	protected void pageChange(int newPageIndex) {
		// Called at user request
		if (newPageIndex == TABLE_PAGE) {
			// Must save the editor before viewing the table viewer
			// Steal the existing status bar and update with an error message
			if (isEditorDirty()) {
				// The next two calls feel like a trick to get around a problem....
				super.setActivePage(TEXT_PAGE);
				super.pageChange(TEXT_PAGE);
				StatusLineContributionItem statusLineItem = 
					new org.eclipse.jface.action.StatusLineContributionItem(
							LOG_BROWSER_STATUS_ID);
				// The fixed ID lets doSave remove this message later.
				statusLineItem.setText(MUST_SAVE_EDITOR_MSG);
                
                IActionBars actionBars = getEditorSite().getActionBars();
                IStatusLineManager manager = actionBars.getStatusLineManager();
                manager.add(statusLineItem);
                actionBars.updateActionBars();
				return;
			}
			
			// The file changed on disk since the last rebuild, so reparse before showing the
			// table.
			if (this.hasConfigFileChangedSinceTableSync) {
				syncTableViewerPage();
			}
			
			// Errors from the rebuild keep the user on the XML page.
			if (this.hasXmlError) {
				// Switch to the XML editor for another try
				super.setActivePage(TEXT_PAGE);
				super.pageChange(TEXT_PAGE);
				return;
			}
		}
		super.pageChange(newPageIndex);
	}
	
	/**
	 * The log buffers and readers need to be freed here.
	 * Making great efforts to make sure all the memory is 
	 * freed for the table viewer...
	 */
	public void dispose() {
		try {
			// Releases the open random-access files before the references are dropped.
			if (null != this.myLogFormat)
				myLogFormat.closeAllRandAccFiles();
			
			this.myLogTableViewer = null;
			this.myLogFormat = null;
			this.editor = null;
			System.gc();
		} catch (IOException e) {
			// Print an error out
			e.printStackTrace();			
		}
		
		// Without this the workspace keeps notifying a disposed editor.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
	}

	/**
	 * Saves the multi-page editor's document and
	 * checks the saved configuration for errors.
	 */
	public void doSave(IProgressMonitor monitor) {
		
		// Save the XML text as it was shown in the editor
		getEditor(TEXT_PAGE).doSave(monitor);
		
		// Check the log browser configuration file validity,
		// Create problem markers if needed
		checkConfigFile();

		// Remove the "Must Save Editor" status bar message, if it is present
        IActionBars actionBars = getEditorSite().getActionBars();
        IStatusLineManager manager = actionBars.getStatusLineManager();
				
		// remove returns null when the message is absent, so the action bars refresh only when
		// something was removed.
		if (null != manager.remove(LOG_BROWSER_STATUS_ID)) {
	        actionBars.updateActionBars();
		}	
	}

	/**
	 * Saves the multi-page editor's document as another file.
	 * Also updates the text for the XML page's tab, and updates this multi-page editor's input
	 * to correspond to the nested editor's.
	 */
	public void doSaveAs() {
		IEditorPart editor = getEditor(TEXT_PAGE);
		editor.doSaveAs();
		setPageText(TEXT_PAGE, editor.getTitle());
		// Follows the nested editor to its new file so later lookups use it.
		setInput(editor.getEditorInput());
	}

	public void gotoMarker(IMarker marker) {
		// Markers belong to the XML text, so that page must be in front first.
		setActivePage(TEXT_PAGE);
		IDE.gotoMarker(getEditor(TEXT_PAGE), marker);
	}

	/**
	 * This implementation checks that the input is an instance
	 * of <code>IFileEditorInput</code>.
	 */
	public void init(IEditorSite site, IEditorInput editorInput)
	throws PartInitException {
		// The IFileEditorInput casts elsewhere rely on this check.
		if (!(editorInput instanceof IFileEditorInput))
			throw new PartInitException(
			"Invalid Input: Must be IFileEditorInput");
		super.init(site, editorInput);
	}

	/* (non-Javadoc)
	 * Method declared on IEditorPart.
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

    private boolean isEditorDirty() {
    	boolean retVal = false;

    	IEditorInput input = getEditorInput();
    	if (null != input && input instanceof IFileEditorInput) {
    		IFileEditorInput fileInput = (IFileEditorInput) input;
    		IFile file = fileInput.getFile();

    		IWorkbenchWindow[] wbWindows =
    			PlatformUI.getWorkbench().getWorkbenchWindows();
    		// Scans every window's active page for any dirty editor on the same file, not only
    		// this one; false when none is found.
    		for (IWorkbenchWindow wbWindow : wbWindows) {
    			IWorkbenchPage activePage = wbWindow.getActivePage();
    			if (null != activePage) {
    				IEditorReference[] editorRefs = activePage.getEditorReferences();
    				for (IEditorReference editorRef : editorRefs) {
    					if (editorRef.isDirty()) {
    						// Check to see if this editor ref is the same as the input,
    						// return true immediately if so
    						IEditorInput editorInput = null;
    						try {
    							editorInput = editorRef.getEditorInput();
    						} catch (PartInitException e) {
    							e.printStackTrace();
    						}
    						// Only FileEditorInput instances are compared.
    						if (null != editorInput && editorInput instanceof FileEditorInput)
    						{
    							if (((IFileEditorInput)editorInput).getFile().equals(file)) {
    								return true;
    							}
    						}
    					}
    				}
    			}
    		}
    	}

    	return retVal;
    }
		
	/**
     * Closes this editor when its project is closed, and flags
     * the table for refresh when the config file changes.
     */
    public void resourceChanged(final IResourceChangeEvent event){
    	
    	// editor is null once disposed and before createPages, so events arriving then are
    	// ignored.
    	if (editor == null) {
    		return;
    	}
    	
    	if(event.getType() == IResourceChangeEvent.PRE_CLOSE){
            // Workspace notifications may arrive off the UI thread; closing editors must run on
            // the display thread.
            Display.getDefault().asyncExec(new Runnable(){
                public void run(){
                    IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
                    for (int i = 0; i < pages.length; i++) {
                    	
                    	FileEditorInput editorInput = (FileEditorInput) editor.getEditorInput();
                    	IFile file = editorInput.getFile();
                    	IResource resource = event.getResource();
                        
                    	// For PRE_CLOSE the event resource is the closing project; only editors
                    	// whose config file lives in it are closed.
                    	if(file.getProject().equals(resource)){
                    		// Close this editor.
                    		//
                    		removeProblemMarkers(file);

                    		IWorkbenchPage page = pages[i];
                            IEditorPart editorPart = page.findEditor(editorInput);
                            page.closeEditor(editorPart,true);
                        }
                    }
                }            
            });
        } else if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
        	IResourceDelta delta = event.getDelta();
        	if (delta != null) {
        		FileEditorInput editorInput = (FileEditorInput) editor.getEditorInput();
            	IFile file = editorInput.getFile();
            	
            	// Check if config file has been changed.
            	// If so, add flag to refresh the table on tab switch
            	IResourceDelta fileDelta = delta.findMember(file.getFullPath());
            	if (fileDelta != null) {
            		int kind = fileDelta.getKind();
            		// Only content changes count; added or removed deltas are ignored.
            		if (kind == IResourceDelta.CHANGED) {
            			// The rebuild is deferred until the next switch to the table page.
            			this.hasConfigFileChangedSinceTableSync = true;
            		}
            	}
        	}
        }
    }

	public LogTableViewer getLogTableViewer() {
		return this.myLogTableViewer;
	}
	
	public void findByDateInOtherEditors(Date findDate) {
		if (null == findDate)
			return;
		
		List<LogBrowserEditor> otherEditorList = getOtherOpenVLBEditors();
		
		for (LogBrowserEditor vlbEditor : otherEditorList) {
			// Only editors with keep-synched enabled follow the date.
			if (vlbEditor.getLogTableViewer().isKeepSynched()) {
				vlbEditor.getLogTableViewer().findClosestDate(findDate);
			}
		}
	}
	
	public void overwriteTextInEditor(String newEditorText) {
		// Set the new contents of the editor as the XML in the document
		editor.getDocumentProvider().getDocument(editor.getEditorInput()).set(newEditorText);
		
		// Save the XML (doSave should not update the log viewer page)
		this.doSave(new NullProgressMonitor());
	}
	
	public void saveDateDelta(long dateDelta)
	throws Exception
	{
		// Needs cfgParser from a successful sync.
		this.cfgParser.updateDateDelta(dateDelta);
		String newEditorText = this.cfgParser.getXmlFromDocument();
		overwriteTextInEditor(newEditorText);
	}
		
	public void saveLogFilter(LogFilter logFilter)
	throws Exception
	{
		cfgParser.addLogFilterNode(logFilter);
		String newEditorText = this.cfgParser.getXmlFromDocument();
		overwriteTextInEditor(newEditorText);
	}
	
	public void deleteLogFilter(String logFilterName)
	throws Exception
	{
		cfgParser.deleteLogFilter(logFilterName);
		String newEditorText = this.cfgParser.getXmlFromDocument();
		overwriteTextInEditor(newEditorText);
	}
	
	public List<String> getLogFilterNames() {
		List<String> lfNames = new ArrayList<String>();
		for (String name : namedLogFilters.keySet()) {
			lfNames.add(name);
		}
		// Returns a sorted copy; namedLogFilters must come from a successful sync.
		Collections.sort(lfNames);
		
		return lfNames;
	}

	public LogBrowserEditor getOtherOpenVLBEditor(String longTitle) {
		for (LogBrowserEditor vlbEditor : getOtherOpenVLBEditors()) {
			if (vlbEditor.getLongTitle().equals(longTitle)) {
				return vlbEditor;
			}
		}
		return null;
	}
	
	public LogFilter getLogFilter(String name) {
		return this.namedLogFilters.get(name);
	}
	
	public String getLongTitle() {
		String shortTitle = this.myLogFormat.getName();
		// For a format named "fmt" this gives "fmt: " followed by the XML editor's tooltip.
		String longTitle = shortTitle + ": " + editor.getTitleToolTip();
		
		return longTitle;
	}
	
	private List<LogBrowserEditor> getOtherOpenVLBEditors() {
		List<LogBrowserEditor> openVLBEditorList = new ArrayList<LogBrowserEditor>();

		// Get all open editors of this type in all active workspaces. 
		// Add to a list
		IWorkbenchWindow[] myWindows = PlatformUI.getWorkbench().getWorkbenchWindows();
		for (int i = 0; i < myWindows.length; i++) {
			IWorkbenchPage myPage = myWindows[i].getActivePage();
			IEditorReference [] myRefs = myPage.getEditorReferences();
			for (int j = 0; j < myRefs.length; j++) {
				// false avoids restoring unopened editors; those return null and fail the
				// instanceof test.
				IEditorPart myPart = myRefs[j].getEditor(false);
				// An editor whose configuration failed to parse has no table and is left out.
				if (myPart instanceof LogBrowserEditor) {
					if (!myPart.equals(this) && ((LogBrowserEditor) myPart).getLogTableViewer() != null) {
						openVLBEditorList.add((LogBrowserEditor) myPart);
					}
				}
			}
		}
		return openVLBEditorList;
	}
	
	public String [] getOtherOpenVLBEditorNames() {
		List<String> openVLBEditorNameList = new ArrayList<String>();
		
		for (LogBrowserEditor vlbEditor : getOtherOpenVLBEditors()) {
			String editorName = vlbEditor.getLongTitle();
			openVLBEditorNameList.add(editorName);
		}
		
		Collections.sort(openVLBEditorNameList);
		
		// Names come back sorted alphabetically.
		String strArray[] = openVLBEditorNameList.toArray(new String [openVLBEditorNameList.size()]);

		return strArray;
	}

	public String getConfigFilePath() {
		return cfgParser.getConfigFilePath();
	}
	
	public String getConfigFileName() {
		return cfgParser.getConfigFileName();
	}
	
	public String getProjectName() {
		// Computed once under the lock; "UNKNOWN" is cached too, so the lookup is not retried.
		synchronized(this) {
			if (null == this.prjName) {
				// Extract project name from path
				String configPath = this.getConfigFilePath();
				IProject parentProject = ResourceUtils.findFileParentProject(configPath);
				if (null != parentProject) {
					this.prjName = parentProject.getName();
				} else {
					this.prjName = "UNKNOWN";
				}
			}
			return this.prjName;
		}
	}
}
