/*
 * Shows parsed log entries in a virtual table inside an editor page, with a toolbar for keyword
 * filtering, highlighting and cross-window date sync above it. loadAllLogFilesInTable clears the
 * shared filtered list, picks the file set from the manifest or the file manager, and hands
 * parsing to a LogWorker. The LogWorker shares its LogParser with a listener that resizes and
 * refreshes the table after the first and last file. The Filter button and the Enter key start a
 * LogFilterJob or LogFilterRunner with the shared LogFilter. updateFilter swaps the list's filter,
 * then resets the row count on the display thread, tells filter listeners and reselects the
 * previously selected entry by index number. Find, date search and highlight all read the same
 * filtered list and label provider, and column resizes are written back into the configuration XML
 * shown in the editor.
 */
package com.vmware.vide.vlogbrowser.ui.tableviewer;

import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vide.utils.timer.TimerUtils;
import com.vmware.vide.utils.xml.XMLParser;
import com.vmware.vide.utils.xml.XMLUtil;
import com.vmware.vide.vlogbrowser.core.chart.IFilterListener;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileUtils;
import com.vmware.vide.vlogbrowser.core.model.GroupMatcherFilter;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.LogItemFilteredList;
import com.vmware.vide.vlogbrowser.core.model.LogItemSerializator;
import com.vmware.vide.vlogbrowser.core.model.MatcherFilter;
import com.vmware.vide.vlogbrowser.core.model.util.IFilter;
import com.vmware.vide.vlogbrowser.core.model.util.IFilteredList;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.DateMatcher;
import com.vmware.vide.vlogbrowser.core.parser.IParserFileListener;
import com.vmware.vide.vlogbrowser.core.parser.IndexMatcher;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.LogItemMatcher;
import com.vmware.vide.vlogbrowser.core.parser.LogParser;
import com.vmware.vide.vlogbrowser.core.parser.MultiMatcher;
import com.vmware.vide.vlogbrowser.core.parser.MultiMatcherFactory;
import com.vmware.vide.vlogbrowser.core.parser.ParserEvent;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;
import com.vmware.vide.vlogbrowser.core.script.api.ILogBrowserScriptRecorder;
import com.vmware.vide.vlogbrowser.core.script.api.LogBrowserScriptRecorderManager;
import com.vmware.vide.vlogbrowser.core.utils.Utils;
import com.vmware.vide.vlogbrowser.ui.LogBrowserUiPlugin;
import com.vmware.vide.vlogbrowser.ui.dialogs.LogDialog;
import com.vmware.vide.vlogbrowser.ui.dialogs.highlight.AdvancedHighlightDialog;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.fileops.UiLogFileManager;
import com.vmware.vide.vlogbrowser.ui.runners.LogFilterJob;
import com.vmware.vide.vlogbrowser.ui.runners.LogFilterRunner;
import com.vmware.vide.vlogbrowser.ui.runners.LogLoadRunner;
import com.vmware.vide.vlogbrowser.ui.views.LogEntryDetailView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.IHandlerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps every widget, the shared LogFilter and the filtered list in fields, so the listeners built
 * in the constructor and the public methods called from commands, jobs and dialogs all act on the
 * same state.
 */
public class LogTableViewer {
   
   private static final Logger logger = LoggerFactory.getLogger(LogTableViewer.class);
   
   private LogFormat logFormat;
   private TableViewer viewer;
   private Table table;
   private Action cellDoubleclicked;
   private TableColumn[] columns;
   private IFilteredList<LogItem> filterList;
   private IFilter<LogItem> matcherFilter;
   /**
    * Listeners told by notifyFilteredListeners after each filter update; add and remove go through
    * the synchronized methods below.
    */
   public transient List<IFilterListener<LogItem>> filterListListener;
   private LogItemLabelProvider fLabelProvider;
   private UiLogFileManager logFileMgr;
   /**
    * findAll stops collecting matches and shows an information dialog once this many matching rows
    * are found.
    */
   public static final int SELECT_ALL_LIMIT = 3000;
   private IWorkbenchPartSite mySite;
   /**
    * Keyword read by findNext and findAll; it stays null until setFindKeyword is called.
    */
   private String findKeyword;
   private Composite topLeftComposite;
   private Composite topRightComposite;
   private Composite pageComposite;
   private Composite topCenterComposite;
   private Text txtFilter;
   private Button btnFilter;
   private Combo cboFilterAddLines;
   private Button btnFilterCaseSensitive;
   /**
    * Choices for the surrounding-lines combo; its selection listener turns the chosen text back
    * into a number with Integer.parseInt, so each entry must be a decimal integer.
    */
   public static final String[] ADD_LINES_VALUES = {"0", "1", "2", "3", "4", "5",
                                                     "6", "7", "8", "9", "10"};
   private Button btnKeepSynched;
   private Text txtHighlight;
   private Button btnHighlight;
   private Link advancedUnhighlightLink;
   private Label lblLogFilesLoaded;
   private Text txtLogFilesLoaded;
   /**
    * Time of the last handled Filter click; the button listener ignores clicks that come 500 ms or
    * less after it.
    */
   private Date btnFilterTimeStamp;
   private Date btnHighlightTimeStamp;
   public static final String TOOLTIP_PREAMBLE = "Additional text associated with log entry:\n";
   public static final String TOOLTIP_EXTRA = "\nContinued... Double-click to see more";
   /**
    * The hover tooltip shows at most this many characters of an entry's extra text, followed by
    * TOOLTIP_EXTRA.
    */
   public static final int TOOLTIP_LIMIT = 300;
   /**
    * proceedWithLongOperation asks for confirmation only when the filtered list holds at least
    * this many entries.
    */
   public static final int WARN_THRESHOLD = 50000;
   /**
    * Begins with a space so it can follow an operation name; WARN_THRESHOLD is joined into the
    * text once, when the class loads.
    */
   public static final String SORT_WARN_MSG = " may take awhile, since there are more than " +
                                                 WARN_THRESHOLD + " log entries in the table.\n";
   public static final String SORT_ALTERNATIVE = "Sorting by the \"Date\" column is faster, " +
                                                   "and sorting by the \"#\" column is fastest.\n" +
                                                   "As an alternative to sorting, you can also " +
                                                   "use the Highlight, Find, or Filter operations.";
   /**
    * The button text doubles as the filter state: the handlers compare it to these two labels to
    * decide whether to apply or remove the filter.
    */
   public static final String FILTER_BTN_LABEL = "Filter";
   public static final String UNFILTER_BTN_LABEL = "Unfilter";
   /**
    * A column resized narrower than this many pixels is widened back to it before its width is
    * saved.
    */
   private static final int MIN_COL_WIDTH = 10;
   private String logFilesInfoStr;
   /**
    * Set by the "Disable Warnings and Proceed" choice; from then on proceedWithLongOperation
    * returns true for this table without asking.
    */
   private boolean ignoreLongOpWarning;
   private LogBrowserEditor myLogBrowserEditor;
   /**
    * The one filter object the toolbar listeners edit in place; updateFilter replaces it with the
    * filter it is given.
    */
   private LogFilter fLogFilter;
   private Map<String, LogFilter> namedLogFilters;
   private String externalFiltersFilePath;
   private LogParser parser;
   private LogWorker logWorker;
   private LogContentProvider fContentProvider;
   private String prjName;
   private String resName;
   /**
    * Receives filter, find and time-adjust actions for script recording, each keyed by prjName and
    * resName.
    */
   private ILogBrowserScriptRecorder recorder;
   
   /**
    * Constructor
    * 
    * @param fullPageComposite
    * 
    * @param lgfmt
    * @param logFileMgr 
    * @param mySite 
    * @param namedLogFilters set of named filters to be applied to this log table upon 
    *                          user request, after they have been loaded appropriately
    */
   public LogTableViewer(LogBrowserEditor editor, Composite fullPageComposite, 
                         LogFormat lgfmt, UiLogFileManager logFileMgr,
                         IWorkbenchPartSite mySite, Map<String, LogFilter> namedLogFilters) {
      myLogBrowserEditor = editor;
      pageComposite = fullPageComposite;
      this.logFormat = lgfmt;
      this.logFileMgr = logFileMgr;
      this.mySite = mySite;
      // Both stamps start at construction time, so a click within the first half second after
      // construction is ignored as well.
      btnFilterTimeStamp = new Date(System.currentTimeMillis());
      btnHighlightTimeStamp = new Date(System.currentTimeMillis());
      logFilesInfoStr = "";
      ignoreLongOpWarning = false;
      this.namedLogFilters = namedLogFilters;
      // Default filter until the user enters a keyword or picks a named filter.
      fLogFilter = new LogFilter("", 0, 2);
      externalFiltersFilePath = "";
      filterListListener = new LinkedList<IFilterListener<LogItem>>();
      resName = editor.getConfigFileName();
      prjName = editor.getProjectName();
      recorder = LogBrowserScriptRecorderManager.getInstance().getRecorder();
      // The worker and the listener added further down share this parser, so the listener sees
      // file events for the files the worker parses.
      parser = new LogParser();
      logWorker = new LogWorker(parser);
       // Top row of input boxes and buttons
      try{  
         // FillLayout makes the ViewForm fill the page; the ViewForm then places the top-left,
         // top-center and top-right bars and the table content.
         fullPageComposite.setLayout(new FillLayout());
         ViewForm fullPageViewForm = new ViewForm(fullPageComposite, SWT.NONE);

         topLeftComposite = new Composite(fullPageViewForm, SWT.NONE);
         topLeftComposite.setLayout(new GridLayout(5, false));
      
         // Left Filter buttons
         txtFilter = new Text(topLeftComposite, SWT.BORDER);
         GridData gridData = new GridData();
         gridData.widthHint = 150;
         txtFilter.setLayoutData(gridData);
         txtFilter.setData("name", "txtFilter");

         // Final local copy of the site for use inside the anonymous listener below.
         final IWorkbenchPartSite site = mySite;
         txtFilter.setToolTipText("Enter a filter keyword here");
         // When a named filter is in place, clicking the filter box opens the filter command
         // through the handler service rather than allowing inline editing; for a plain keyword
         // filter a click does nothing extra.
         txtFilter.addListener(SWT.MouseUp, new Listener(){
            @Override
            public void handleEvent(Event event) {
               //After the user has selected a named filter, the filter text box is read-only.
               //Clicking it then opens the filter command instead.
               if (fLogFilter.isJustAKeyword()) {
               } else {
                  IHandlerService handlerSvc = site.getService(IHandlerService.class);
                  try {
                     handlerSvc.executeCommand("com.vmware.vide.vlogbrowser.commands.filter", null);
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }
            }
         });
       
         btnFilter = new Button(topLeftComposite, SWT.PUSH);
         btnFilter.setData("name", "btnFilter");
         btnFilter.setText(FILTER_BTN_LABEL); 
         btnFilter.setToolTipText("Enter a keyword and click 'Filter' " +
                 "to see only log entries that contain that keyword");
      
         cboFilterAddLines = new Combo(topLeftComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
         cboFilterAddLines.setData("name", "cboFilterAddLines");
         cboFilterAddLines.setItems(ADD_LINES_VALUES);
         cboFilterAddLines.setText("0");
         cboFilterAddLines.setToolTipText("Number of immediately surrounding " +
               "log entries displayed before and after log entries that match the filter");
         cboFilterAddLines.pack();

         btnFilterCaseSensitive = new Button(topLeftComposite, SWT.CHECK);
         btnFilterCaseSensitive.setData("name", "btnFilterCaseSensitive");
         btnFilterCaseSensitive.setText("Case sensitive");
         btnFilterCaseSensitive.setSelection(false);    //case sensitivity disabled by default
         btnFilterCaseSensitive.pack();
      
      
         // The Filter button toggles: with the "Filter" label it applies the filter, with
         // "Unfilter" it disables it, and either way a job reapplies the filter.
         btnFilter.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event arg0) {
               //Avoid this event from being handled twice. Ignore it if it occurs within .5 second.
               if(System.currentTimeMillis() - btnFilterTimeStamp.getTime() > 500){
                  try {
                     btnFilterTimeStamp = new Date();
                     //Filter button behavior depends on its current text
                     if (getBtnFilterStr().equals(FILTER_BTN_LABEL)){ 
                        //The filter button text is "Filter"
                        //Do nothing if the editable filter text box is empty.
                        if (txtFilter.getEditable() == true && txtFilter.getText().trim().isEmpty()) {
                           return;
                        } else {
                           // The box text becomes the keyword only for a plain keyword filter; a
                           // named filter keeps its own keywords.
                           if (fLogFilter.isJustAKeyword()) {
                              fLogFilter.setFirstKeyword(txtFilter.getText());
                           } else {
                              //do nothing - a named filter has already been set
                           }
                           fLogFilter.setCaseSensitive(btnFilterCaseSensitive.getSelection());
                           fLogFilter.setFilterEnabled(true);
                           // The label flips before the job runs, so the next click takes the
                           // unfilter path.
                           setBtnFilterStr(UNFILTER_BTN_LABEL);
                        }
                     } else {
                        fLogFilter.setFilterEnabled(false);
                        setBtnFilterStr(FILTER_BTN_LABEL);
                     }
                     
                     //Do the filter work in a separate job
                     Job filterJob = new LogFilterJob(LogTableViewer.this, fLogFilter, "Filter");
                     filterJob.setUser(true); //This will cause the progress bar to be displayed
                     filterJob.schedule();
                           
                     HttpLogger.logActivity("vlogbrowser", "UseFilter");
                  } catch (Exception e1) {
                     // Any failure while setting up the filter is shown in an error dialog on the
                     // table's shell and printed.
                     MessageDialog.openError(viewer.getControl().getShell(), "Error",
                           "While trying to set the filter keyword, en error occurred: " + e1.getMessage());
                     e1.printStackTrace();
                  }
               }
            }
         });
      
         // Enter in the filter box always applies the filter. Unlike the button, it has no
         // debounce, no blank check and no read of the case-sensitive box, and it runs the work in
         // a progress dialog instead of a job.
         txtFilter.addListener(SWT.KeyDown, new Listener(){
            public void handleEvent(Event e) {
               if(e.keyCode == SWT.CR || e.keyCode == SWT.LF){
                  try {
                      if (fLogFilter.isJustAKeyword()) {
                         fLogFilter.setFirstKeyword(txtFilter.getText());
                      } else {
                         //do nothing - a named filter has already been set
                      }
                      fLogFilter.setFilterEnabled(true);
                      LogFilterRunner lfRunner = new LogFilterRunner(LogTableViewer.this, fLogFilter);
                      setBtnFilterStr(UNFILTER_BTN_LABEL);
                      // run(false, false, ...) executes the runner on the display thread and
                      // offers no Cancel button.
                      new ProgressMonitorDialog(mySite.getShell()).run(false, false, lfRunner);
                  } catch (Exception e1) {
                     MessageDialog.openError(viewer.getControl().getShell(), "Error",
                           "While trying to set the filter keyword, en error occurred: " + e1.getMessage());
                     e1.printStackTrace();
                  }
               }
            }
         });
      
         // Changing the surrounding-lines count always updates the filter. It reapplies the filter
         // at once only while one is active (button shows "Unfilter"); otherwise the value waits
         // for the next Filter.
         cboFilterAddLines.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
               //change the surrounding lines value of the filter
               fLogFilter.setNumSurroundingLines(Integer.parseInt(cboFilterAddLines.getText()));
               //reapply the existing filter
               if(getBtnFilterStr().equals(UNFILTER_BTN_LABEL)){
                  LogFilterRunner lfRunner = new LogFilterRunner(LogTableViewer.this, fLogFilter);
                  try {
                     new ProgressMonitorDialog(mySite.getShell()).run(false, false, lfRunner);
                  } catch (Exception e1) {
                     e1.printStackTrace();
                  }
               }
            }
         });

         fullPageViewForm.setTopLeft(topLeftComposite);
      
         // Right highlight buttons
         topRightComposite = new Composite(fullPageViewForm, SWT.NONE);
         topRightComposite.setLayout(new GridLayout(2, false));
      
         txtHighlight = new Text(topRightComposite, SWT.BORDER | SWT.SEARCH);
         txtHighlight.setData("name", "txtHighlight");
         gridData = new GridData();
         gridData.widthHint = 150;
         txtHighlight.setLayoutData(gridData);
         txtHighlight.setToolTipText("Enter a keyword to highlight here");
      
      
         gridData = new GridData();
         gridData.widthHint = 85;
         btnHighlight = new Button(topRightComposite, SWT.PUSH);
         btnHighlight.setLayoutData(gridData);     
         btnHighlight.setData("name", "btnHighlight");
         btnHighlight.setText("Highlight"); 
         btnHighlight.setToolTipText("Enter a keyword and click 'Highlight' to " +
                                     "highlight any occurrences of that keyword in any log entry");
      
         // Toggles single-keyword highlighting, with the same 500 ms debounce as the Filter
         // button; an empty search key turns it off, and the refresh makes the label provider
         // repaint every visible row.
         btnHighlight.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event arg0 ) {
               //Avoid this event from being handled twice. Ignore it if it occurs within .5 second.
               if(System.currentTimeMillis() - btnHighlightTimeStamp.getTime() > 500){
                  btnHighlightTimeStamp = new Date();
                  
                  if(getBtnHighlightStr().equals("Highlight")){
                     setBtnHighlightStr("Unhighlight");
                     fLabelProvider.setSearchKey(txtHighlight.getText());
                  }else{
                     setBtnHighlightStr("Highlight");
                     fLabelProvider.setSearchKey("");
                  }
                  viewer.refresh( );

                  HttpLogger.logActivity("vlogbrowser", "UseHighlight");
               }
            }
         });
      
         // Enter always turns highlighting on with the box text; it never toggles it off.
         txtHighlight.addListener(SWT.KeyDown, new Listener(){
            public void handleEvent(Event e) {
               if(e.keyCode == SWT.CR || e.keyCode == SWT.LF){
                  setBtnHighlightStr("Unhighlight");
                  fLabelProvider.setSearchKey(txtHighlight.getText());
                  viewer.refresh( );
               }
            }
         });
         
         Link advancedLink = new Link(topRightComposite, SWT.NONE);
         advancedLink.setText("<a>Advanced highlight</a>");
         advancedLink.addListener(SWT.Selection, new Listener(){
            @Override
            public void handleEvent(Event event) {
               // Opens the advanced highlight dialog on the active shell and hands it this viewer.
               AdvancedHighlightDialog advancedHighlightDialog = new AdvancedHighlightDialog(Display.getDefault().getActiveShell(), LogTableViewer.this);
               advancedHighlightDialog.open();
            }
         });
         
         // Hidden at first and only shown through setVisibleLinkAdvancedUnhighlight; clicking it
         // clears both the single search key and the keyword-to-color map, then hides the link
         // again.
         advancedUnhighlightLink = new Link(topRightComposite, SWT.NONE);
         advancedUnhighlightLink.setText("<a>Unhighlight all</a>");
         advancedUnhighlightLink.setVisible(false);
         advancedUnhighlightLink.addListener(SWT.Selection, new Listener(){
            @Override
            public void handleEvent(Event event) {
               fLabelProvider.setSearchKey("");
               fLabelProvider.setMapHighlightKeywords(new HashMap<String, RGB>());
               viewer.refresh();
               
               advancedUnhighlightLink.setVisible(false);
            }
         });
         
         fullPageViewForm.setTopRight(topRightComposite);      
      
         // Center row of controls      
         topCenterComposite = new Composite(fullPageViewForm, SWT.NONE);
         GridLayout gridLO = new GridLayout(3, false);
         gridLO.marginRight = 100;
         topCenterComposite.setLayout(gridLO);
      
         lblLogFilesLoaded = new Label(topCenterComposite, SWT.RIGHT);
         gridData = new GridData();
         gridData.widthHint = 100; 
         lblLogFilesLoaded.setLayoutData(gridData); 
         lblLogFilesLoaded.setData("name", "lblLogFilesLoaded");
         lblLogFilesLoaded.setText("Log files loaded: ");
      
         txtLogFilesLoaded = new Text(topCenterComposite, SWT.SINGLE | SWT.BORDER);
         gridData = new GridData();
         gridData.widthHint = 500;
         gridData.grabExcessHorizontalSpace = true;
         txtLogFilesLoaded.setLayoutData(gridData);
         txtLogFilesLoaded.setText("");
         txtLogFilesLoaded.setEditable(false);
         // The gray background marks the read-only summary box; setTxtFilterEditable uses the same
         // color for a read-only filter box.
         txtLogFilesLoaded.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
         topCenterComposite.setToolTipText("Click the \"View Log Info\" menu " +
               "button for a complete list of loaded log files.");
      
         // isKeepSynched reads this box, and the table's mouse-up listener uses it to push the
         // selected date to other editors.
         btnKeepSynched = new Button(topCenterComposite, SWT.CHECK);
         btnKeepSynched.setData("name", "btnKeepSynched");
         btnKeepSynched.setText("Sync"); 
         btnKeepSynched.setToolTipText("When a log entry in a different vLogBrowser " +
                 "window is selected, keep this window synchronized to that timestamp as closely as possible.");
         gridData = new GridData();
         gridData.horizontalIndent = 40;
         btnKeepSynched.setLayoutData(gridData);

         fullPageViewForm.setTopCenter(topCenterComposite);         
      
         // Log entry table
         Composite innerTableComposite = new Composite(fullPageViewForm, SWT.NONE);
         TableColumnLayout tcLayout = new TableColumnLayout();
         innerTableComposite.setLayout(tcLayout);
      
         // SWT.VIRTUAL makes the table create rows on demand, so its row count has to be set with
         // setItemCount; that is why each change to filterList is followed by a setItemCount on
         // the display thread.
         viewer = new TableViewer(innerTableComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
                                                       | SWT.FULL_SELECTION | SWT.VIRTUAL);

         // On Windows the label provider alone draws the rows; elsewhere a different provider is
         // used and highlights are painted by the EraseItem listener below.
         if (Utils.isPlatformWindows()) {
            fLabelProvider = new LogItemLabelProvider(lgfmt);
         } else {
            fLabelProvider = new LILabelProviderLinux(lgfmt);
         }
         viewer.setLabelProvider(fLabelProvider);
         fContentProvider = new LogContentProvider();
         viewer.setContentProvider(fContentProvider);
         // Hash lookup keeps an element-to-row map, which setSelection needs when it is given
         // LogItem objects, as in the first-row selection after loading.
         viewer.setUseHashlookup(true);

         table = viewer.getTable();
         table.setHeaderVisible(true);
         table.setLinesVisible(true);
                
         fullPageViewForm.setContent(innerTableComposite);


         // Names and weights are read by the same index, so the weight array must be at least as
         // long as the name array.
         String[] columnNames = logFormat.getColumnNames();
         int[] columnWeights = logFormat.getColumnWeights();
      
         columns = new TableColumn[columnNames.length];

         for (int i = 0; i < columns.length; i++) {
            columns[i] = new TableColumn(table, SWT.LEFT);
            columns[i].setText(columnNames[i]);
            tcLayout.setColumnData(columns[i], new ColumnWeightData(columnWeights[i]));
   
            // Each resize enforces MIN_COL_WIDTH and then writes the column's pixel width into the
            // configuration through saveColumnWidths.
            columns[i].addControlListener(new ControlListener(){
               public void controlResized(ControlEvent e){
                  TableColumn column = (TableColumn) e.getSource();
                  if (column.getWidth() < MIN_COL_WIDTH) {
                     column.setWidth(MIN_COL_WIDTH);
                  }
                  String text = column.getText();
                  String width = Integer.toString(column.getWidth());
                  saveColumnWidths(text, width);
               }   
      
               public void controlMoved(ControlEvent e){}
            });
         }
         //Setup the filtered list used to hold data.
         filterList = (IFilteredList) new LogItemFilteredList(resName, new LogItemSerializator(logFormat.getDateFormat()));
      
         //Refresh the table after the first and the last file is loaded.
         parser.addListener(new IParserFileListener() {
            @Override
            public void done(final ParserEvent evt) {
               int fileIndex = evt.getFileIndex();

               if (table.isDisposed())
                  return;

               // With N files, events for indexes 1 to N-2 are skipped; for 5 files only indexes 0
               // and 4 refresh the table, while with 1 or 2 files every event does.
               if (fileIndex > 0 && fileIndex < evt.getNumberOfFiles()-1)
                  return;
               // syncExec runs the update on the display thread and blocks the thread that
               // reported the event until it finishes.
               table.getDisplay().syncExec(new Runnable() {
                  public void run() {
                     // Checked again because the table can be disposed between queuing this
                     // runnable and running it.
                     if (table.isDisposed())
                        return;

                     // Redraw is suspended while the virtual row count changes to the current list
                     // size.
                     table.setRedraw(false);
                     viewer.setItemCount(filterList.size());
                     table.setRedraw(true);
                     viewer.refresh(true);
                     
                     //Initially there is no selection. When there is data select first index.
                     if (viewer.getSelection().isEmpty() && filterList.size() > 0){
                        LogItem logItem = filterList.get(0);
                        viewer.setSelection(new StructuredSelection(logItem));
                     }
                     
                     // Reports the timer for this log format only when parser event logging is
                     // turned on.
                     if (LogParser.isLoggingEvents()) 
                        TimerUtils.report(logFormat.getName() + ": ", "");
                  }
               });
            }
         });
            
         //we would like to preserve alternating row colors (rows striping) but
         //we also want to show highlight and searching functionality. So we are
         //painting the highlights for every cell separately.
         if(!Utils.isPlatformWindows()){
            // For each cell, paints the row background and then each highlight behind the text,
            // and clears the BACKGROUND and HOT bits so the table does not paint its own
            // background over them; the text is still drawn by the table.
            table.addListener(SWT.EraseItem, new Listener(){
               // Per-event state shared with the two helper methods below; it is overwritten at
               // the start of each event.
               private Event event;
               private GC gc;
               private TableItem item;
               private LogItem logItem;
               
               @Override
               public void handleEvent(Event event) {
                  this.event = event;
                  gc = event.gc;
                  item = (TableItem) event.item;
                  logItem = (LogItem)item.getData();
                  
                  cleanCellBackground();
         
                  //1. highlight text feature an existing highlight keyword 
                  String keyword = fLabelProvider.getSearchKey();
                  // The single keyword is painted first and the advanced keywords after it, so
                  // where hits overlap the later colors cover the earlier ones.
                  if (keyword != null && keyword.length() != 0){
                     higlightCell(keyword, fLabelProvider.getHighlightColor());
                  }
                  
                  //2. Advanced hightlight 
                  Map<String, RGB> mapHighlightKeywords = fLabelProvider.getMapHighlightKeywords();
                  if (mapHighlightKeywords != null && !mapHighlightKeywords.isEmpty()) {
                     Iterator<Entry<String, RGB>> iter = mapHighlightKeywords.entrySet().iterator();
                     while (iter.hasNext()) {
                        Map.Entry<String, RGB> entry = iter.next();
                        String akeyword = entry.getKey();
                        RGB rgb = entry.getValue();
                        // A Color holds an operating-system resource, so one is created and
                        // disposed for each keyword in each cell.
                        Color color = new Color(Display.getCurrent(), rgb);
                        
                        higlightCell(akeyword, color);
                        color.dispose();
                     }
                  }
         
                  event.detail &= ~SWT.BACKGROUND;
                  event.detail &= ~SWT.HOT;
         
               }
               
               private void cleanCellBackground(){
                  /*
                   * TableItem background color is the color of the entire row not
                   * just one cell. So we get background of the whole row set it
                   * to the cell and then use fillRectangle to make sure not paint
                   * on other cells.
                   * 
                   */
                  gc.setBackground(LogItemLabelProvider.getBackground(logItem));
                  // Fills only this cell's rectangle with the row background, which keeps
                  // neighbouring cells untouched.
                  gc.fillRectangle(event.x, event.y, event.width, event.height);
               }
               
               // Takes the trimmed cell text for this column and reads the hit array in pairs,
               // using the even slot as the hit's start. For cell "abc ERROR x" and keyword
               // "ERROR" the hit starts at 4, so the box begins textExtent("abc ") pixels right of
               // the cell's text start and is textExtent("ERROR") wide.
               private void higlightCell(String keyword, Color color){
                  //paint all occurrences of the keywords in different color.
                  String logCellString = "";
                  // If the field can't be read, the cell text stays empty and the search runs on
                  // that empty string.
                  try {
                     logCellString = logItem.getLogField(event.index, logFormat).toString().trim();
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
                  
                  int[] keywordLocations = LogItemLabelProvider.searchHitsToArray(logCellString, keyword);
      
                  // A cell with no hits keeps the plain background painted by cleanCellBackground.
                  if (keywordLocations.length == 0)
                     return;
                  
                  Rectangle textBounds = item.getTextBounds(event.index);
                  
                  for(int i = 0; i < keywordLocations.length; i = i+2){
                     int location = keywordLocations[i];
                     String beforeKeyword = logCellString.substring(0, location);
                     
                     Point startOfHighlight = gc.textExtent(beforeKeyword);
                     Point endOfHighlight = gc.textExtent(keyword);
                     
                     int beginHighlight = textBounds.x + startOfHighlight.x;
                     int highlightWidth = endOfHighlight.x;
            
                     // The colors are saved and restored so every later hit and cell starts from
                     // the same GC colors.
                     Color oldForeground = gc.getForeground();
                     Color oldBackground = gc.getBackground();
                     
                     //paint the highlight 
                     gc.setBackground(color);
                     gc.fillRectangle(beginHighlight, event.y, highlightWidth, event.height);
                     
                     //restore the previous colors
                     gc.setForeground(oldForeground);
                     gc.setBackground(oldBackground);
                  }
               }
            });
         }

         // Opens or activates the entry detail view by id and passes it this editor and the
         // current table selection.
         cellDoubleclicked = new Action(){
            public void run(){
               try{               
                  IViewPart viewPart = myLogBrowserEditor.getSite().getPage().showView("com.vmware.vide.vlogbrowser.ui.logEntryDetailView");
                  if(viewPart instanceof LogEntryDetailView){
                     ISelection selection = viewer.getSelection(); 
                     ((LogEntryDetailView)viewPart).selectionChanged(myLogBrowserEditor, selection);
                  }
               }catch(PartInitException e){
                  logger.error("Error while creating/openning Eclipse view: {}", 
                               "com.vmware.vide.vlogbrowser.ui.logEntryDetailView", e);
               }
            }
         };
        
         viewer.addDoubleClickListener(new IDoubleClickListener(){
            public void doubleClick(DoubleClickEvent event) {
               cellDoubleclicked.run();
            }
         });
      
         //If "Keep Synched" checkbox is clicked, and if this Editor has focus, update any other windows 
         //window with the nearby log entry
         table.addListener(SWT.MouseUp, new Listener() {
            public void handleEvent(Event event) {
               if (event.button==1 && isKeepSynched()) {
                  // true adds this table's date delta, so other windows receive the time as shown
                  // here rather than the raw log time.
                  Date logItemDate = getSelectedDate(true);

                  IWorkbenchPage myPage = mySite.getPage();
                  IEditorPart myEditor = myPage.getActiveEditor();
                  ((LogBrowserEditor)myEditor).findByDateInOtherEditors(logItemDate);
               }
            }
         });

         //Show the extra text of the hovered log entry as a tooltip
         table.setToolTipText( "" );   //turn this on to activate tooltips
         // Tooltip shows the hovered entry's extra text: empty text clears it; a 450-character
         // text shows its first 300 characters between TOOLTIP_PREAMBLE and TOOLTIP_EXTRA.
         table.addListener( SWT.MouseHover, new Listener() {
            public void handleEvent( Event event ) {
               // determine the table item under the mouse cursor
               final TableItem item = table.getItem( new Point( event.x, event.y ));
               
               if( item != null ) {
                  final LogItem logItem = (LogItem)item.getData();
                  String logExtraStr = "";
                  try {
                     logExtraStr = logItem.getLogExtra(logFormat);
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
                  
                  if(logExtraStr.length() == 0){
                     table.setToolTipText( "" );
                  }else if(logExtraStr.length() > TOOLTIP_LIMIT){
                     logExtraStr = logExtraStr.substring(0, TOOLTIP_LIMIT);
                     table.setToolTipText( TOOLTIP_PREAMBLE + logExtraStr + 
                                             TOOLTIP_EXTRA);
                  }else{
                     table.setToolTipText( TOOLTIP_PREAMBLE + logExtraStr );
                  }
               }
            }
         });

         // Any mouse move clears the tooltip, so a stale text from another row is not shown before
         // the next hover sets a new one.
         table.addListener( SWT.MouseMove, new Listener() {
            public void handleEvent( Event event ) {
               table.setToolTipText( "" );
            }
         });
      
      
         // set input
         viewer.setInput(filterList);

         // Set up the context menu
         setupContextMenu();
      } catch(Exception err){
         err.printStackTrace();
      }
   }

   /**
    * get LogFileManager
    * 
    * @return Log FileManager 
    */
   public UiLogFileManager getLogFileMgr() {
      return logFileMgr;
   }

   /**
    * Update filter
    * 
    * @param myMonitor
    * @param logFilter
    * @throws Exception
    */
   public void updateFilter(IProgressMonitor myMonitor, final LogFilter logFilter) throws Exception {
      // Stored first so the toolbar listeners and getMyLogFilter see the filter being applied.
      fLogFilter = logFilter;
      // Removing uses the matcherFilter built by the last apply; the field itself keeps that
      // filter.
      if (!fLogFilter.isFilterEnabled()) { //This means the user clicked the Unfilter button
         myMonitor.beginTask("Removing filter from table...", 1);
         filterList.removeFilter(matcherFilter);
         filterList.refresh(new SubProgressMonitor(myMonitor, 1));

      } else {
         // aroundString is only for the recorder: null when no surrounding lines are asked for,
         // otherwise the count as text.
         String aroundString;
         Integer surroundingLinesInt = fLogFilter.getNumSurroundingLines();
         if (surroundingLinesInt.intValue() > 0) {
            aroundString = surroundingLinesInt.toString();
         } else {
            aroundString = null;
         }
         // The widget text has to be read on the display thread; the StringBuffer is a final
         // holder the Runnable can append to.
         final StringBuffer filterTxt = new StringBuffer();
         Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
               filterTxt.append(txtFilter.getText());
            }
         });
         
         // A plain keyword filter is recorded with its box text and context count, a named filter
         // only by its name.
         if (fLogFilter.isJustAKeyword()) {
            recorder.applyFilter(prjName, resName, filterTxt.toString(), aroundString);
         } else {
            recorder.applyFilterByName(prjName, resName, fLogFilter.getName());
         }
            
         int numSurroundingLines = fLogFilter.getNumSurroundingLines();
         MultiMatcher matcher = MultiMatcherFactory.getMultiMatcher(fLogFilter, logFormat);
         // With a count above zero the group filter gets the unfiltered list so it can also keep
         // neighbours of each match; per the combo tooltip, 2 keeps two entries before and two
         // after.
         if (numSurroundingLines > 0) {
            matcherFilter = (IFilter)new GroupMatcherFilter(matcher, numSurroundingLines, filterList.getUnfiltered());
         } else {
            matcherFilter = (IFilter)new MatcherFilter(matcher);
         }
         myMonitor.beginTask("Applying filter to table...", 1);
         // setFilters replaces all filters with this single one, so a previous filter is not
         // stacked with it.
         filterList.setFilters(Collections.singletonList(matcherFilter));
         filterList.refresh(new SubProgressMonitor(myMonitor, 1));
      }

      // Resizes and refreshes the virtual table, then informs listeners, then tries to reselect
      // the entry whose index number the viewer reports as selected; with no selection
      // getCurrentIndexNum returns -1 and gotoIndexNum does nothing.
      table.getDisplay().syncExec(new Runnable() {
         @Override
         public void run() {
            table.setRedraw(false);
            viewer.setItemCount(filterList.size());
            table.setRedraw(true);
            viewer.refresh();
            
            notifyFilteredListeners();

            //Make sure the same entry is shown after applying/rmeoving the filter.
            gotoIndexNum(getCurrentIndexNum());
         }
      });
      
      myMonitor.done();
   }
   
   public synchronized void addFilterListener(IFilterListener<LogItem> listener) {
      filterListListener.add(listener);
   }

   public synchronized void removeFilterListener(IFilterListener<LogItem> listener) {
      filterListListener.remove(listener);
   }
   
   /**
    * Notifies listeners that a filter has been performed. 
    */
   public void notifyFilteredListeners(){
      // Each listener receives the filtered list itself after the change.
      for(IFilterListener<LogItem> listener : filterListListener){
         listener.filterPerformed(filterList);
      }
   }
   
   /**
    * Get my log filter
    *
    * @return LogFilter
    */
   public LogFilter getMyLogFilter(){
      return fLogFilter;
   }
   
   /**
    * Get named log filters
    *
    * @return Map<String, LogFilter>
    */
   public Map<String, LogFilter> getNamedLogFilters(){
      return namedLogFilters;
   }

   /**
    * sort Column
    *
    * @param col
    * @param currentSortDir
    * @param monitor
    */
   @Deprecated
   public void sortColumn(final int col, final int currentSortDir, IProgressMonitor monitor) {
   }
   
   /**
    * Load all logs in table
    *
    * @param forceReload
    * @param myMonitor
    */
   public void loadAllLogFilesInTable(boolean forceReload, IProgressMonitor myMonitor) {
      // 30 units in total: 1 for clearing, 1 for staging, 10 for marshalling or skipping it, and
      // 18 for parsing.
      myMonitor.beginTask("Initializing", 30);
      
      myMonitor.subTask("Waiting for access to log entry list...");
      try {
         myMonitor.subTask("Starting log entry table...");
         //Following makes sure table is empty: the list and, at the same time, the rows the
         //virtual table keeps for it, so the table never asks for an element the list lost.
         Display.getDefault().syncExec(() -> { filterList.clear(); viewer.setItemCount(0); });
         myMonitor.worked(1);

         myMonitor.subTask("Checking log file staging area...");
         // Open random-access files are closed before the staging directory is prepared and the
         // file list reloaded.
         logFormat.closeAllRandAccFiles();
         List<RAFile> raFiles = null;
         logFileMgr.prepareStagingDir(forceReload);
         // A forced reload skips the manifest and always builds the list from the file manager
         // below.
         if (!forceReload)
            raFiles = logFileMgr.loadFilesFromManifest();
         myMonitor.worked(1);
         
         // The worker is handed the current list, format, parent, manager and editor on every
         // load, before either branch uses it.
         logWorker.setFilterList(filterList);
         logWorker.setLogFormat(logFormat);
         logWorker.setParent(topRightComposite);
         logWorker.setLogFileMgr(logFileMgr);
         logWorker.setEditor(myLogBrowserEditor);

         // Used when there is no manifest, the manifest is empty or a reload is forced; a
         // FileNotFoundException's message becomes the warning text.
         if (raFiles == null || raFiles.size() == 0) {
            String errorMessage = "No log files loaded";
            try {
               raFiles = logFileMgr.getFileList();
            } catch (FileNotFoundException e) {
               errorMessage = e.getMessage();
            }
            //If the list of log files is empty, still start with a blank table
            if (raFiles == null || raFiles.size() == 0) {
               // An empty file list still goes through parsing so the table ends up blank, then
               // LoadingLogfilesException jumps to the warning dialog below.
               logFormat.loadNewRAFileList(new ArrayList<RAFile>());
               logWorker.parseFilesIntoTable(new SubProgressMonitor(myMonitor, 18));
               myMonitor.done();
               throw new LoadingLogfilesException(errorMessage);
            } 
            // -1 means no size limit; any other value trims the list to that many megabytes.
            int lim = logFormat.getSizeLimitMB();
            if (lim != -1)
               raFiles = logFileMgr.trimFileList(raFiles, lim);               
            
            logWorker.marshalLogFiles(raFiles, new SubProgressMonitor(myMonitor, 10));
         } else {
            // The manifest branch needs no marshalling, so its 10 units are credited at once and
            // the total still reaches 30.
            myMonitor.worked(10);
         }  
         //This variable passed to syncExec must never change, so it must remain "final"
         final List<RAFile> raFiles2 = raFiles;
         Display.getDefault().syncExec( new Runnable() {
            public void run() {
               // raFiles is non-empty here because both branches reject empty lists; e.g. three
               // files show the first file's short name followed by "...".
               String msg = raFiles2.get(0).toShortDisplayString() + ((raFiles2.size()>1? "..." : "")); 
               txtLogFilesLoaded.setText(msg);
            }
         });

         // Kept for getLogFilesInfoStr, the full list behind the short summary.
         logFilesInfoStr = LogFileUtils.getFileListStr(raFiles);
         logFormat.loadNewRAFileList(raFiles);

         logWorker.parseFilesIntoTable(new SubProgressMonitor(myMonitor, 18));
      } catch (LoadingLogfilesException e) {
         // The warning dialog has to open on the display thread, so it goes through syncExec.
         Display.getDefault().syncExec(() -> MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Warning", e.getMessage()));
      } catch (Exception e) {
         e.printStackTrace();
         LogBrowserUiPlugin.log(e);

         // Any other load error marks the monitor canceled and opens a read-error dialog on the
         // display thread.
         myMonitor.setCanceled(true);
         Display.getDefault().syncExec(() -> {
            LogDialog dialog = new LogDialog(Display.getDefault().getActiveShell(), "Read Error", null,
                                               "Error reading file", MessageDialog.ERROR,
                                               new String [] { IDialogConstants.OK_LABEL }, 0);
            dialog.setMessage("The input log file could not be read due to an error: " + e.getMessage() );
            dialog.open();
         });
      }

      myMonitor.done();
   }
   
   /**
    * Adds the given log files to the log set and reloads the entire list of log files.
    * @param srcHostChoice 
    * @param fullLogFilePaths 
    *
    */
   public void addLogFilesToTable(String srcHostChoice, String fullLogFilePaths) {
      // Merges the new files into the manifest through the active editor; a failure opens an error
      // dialog directly, so this method runs on the display thread.
      try {
         IWorkbenchPage myPage = mySite.getPage();
         IEditorPart myEditor = myPage.getActiveEditor();
         //merge these new log files into the existing manifest
         logFileMgr.addLogFiles(srcHostChoice, fullLogFilePaths, (LogBrowserEditor)myEditor);
      
      } catch (Exception e) {
         MessageDialog.openError(viewer.getControl().getShell(), 
                                 "Error", e.getMessage());
         e.printStackTrace();
      }
      //update the UI and reload the log files from the new manifest
      LogLoadRunner llRunner = new LogLoadRunner(LogTableViewer.this, true,
                                      "Reloading log set to include newly added log files.");
      llRunner.schedule();
   }

   /**
    * @return the num of the current index
    */
   public long getCurrentIndexNum() {
      // -1 when nothing is selected or the first selected element isn't a LogItem.
      long currentIndex = -1;
      StructuredSelection mySel = (StructuredSelection)viewer.getSelection( );
      Object myItem = mySel.getFirstElement( );
      if (myItem != null && myItem instanceof LogItem) {
         currentIndex = ((LogItem)myItem).getLogIndexNum();
      }
      return currentIndex;
   }
   
   /**
    * Goto index num
    *
    * @param logIndexNum
    */
   public void gotoIndexNum(long logIndexNum){
      // Negative numbers, such as -1 from getCurrentIndexNum, leave the selection unchanged.
      if (logIndexNum < 0)
         return;
      
      // Linear scan of the filtered list for the first entry with this index number; if that entry
      // is filtered out, nothing is selected.
      IndexMatcher matcher = new IndexMatcher(logIndexNum);

      for(int i = 0; i < filterList.size(); i ++){
         LogItem logItem = filterList.get(i);
         
         if (matcher.matches(logItem)) {
            table.setSelection(i);
            table.showSelection();
            break;
         }
      }
   }   
   
   public void showCurrentSelection() {
      table.showSelection( );
   }
   
   /**
    * Find next text
    *
    * @return boolean 
    */
   public boolean findNext() {
      
      // The find is recorded before searching, whether or not it matches.
      recorder.findPattern(prjName, resName, findKeyword, null, null);

      LogItemMatcher matcher = new LogItemMatcher(findKeyword, logFormat);
      // Search starts one row below the first selected row; from the last of 100 rows (index 99)
      // it starts at 0, and with no selection it also starts at 0.
      int myIndex = 0;
      StructuredSelection mySel = (StructuredSelection)viewer.getSelection( );
      Object myItem = mySel.getFirstElement( );
      if (myItem != null) {
         myIndex = ((IFilteredList) filterList).indexOf(myItem) + 1;
         if (myIndex >= filterList.size())
            myIndex = 0;
      }
      boolean matched = false;      
      //Starting at current location, search down to end of table
      for(int i = myIndex; i < filterList.size(); i ++){
         LogItem logItem = filterList.get(i);
         if (matcher.matchesSomeField(logItem)) {
            table.setSelection(i);
            table.showSelection();
            matched = true;
            break;
         }
      }
      
      //wrap around to beginning of table and search until original location
      if (!matched && myIndex > 0) {
         for(int i = 0; i < filterList.size(); i ++){
            LogItem logItem = filterList.get(i);
            if (matcher.matchesSomeField(logItem)) {
               table.setSelection(i);
               table.showSelection();
               matched = true;
               break;
            }
         }
      }
      
      return matched;
   }
   
   /**
    * Find all
    *
    */
   public void findAll() {      
      recorder.findPattern(prjName, resName, findKeyword, null, null);

      LogItemMatcher lim = new LogItemMatcher(findKeyword, logFormat);

      // Indices of matching rows in the filtered list, collected in table order.
      List<Integer> matchedIndices = new ArrayList<Integer>();
      
      for(int i = 0; i < filterList.size(); i ++){
         LogItem li = filterList.get(i);
         if (lim.matchesSomeField(li)) {
            matchedIndices.add(Integer.valueOf(i));
            // At the limit the dialog opens and the scan stops; the first 3000 matches are still
            // selected.
            if (matchedIndices.size() == SELECT_ALL_LIMIT) {
               LogDialog dialog = new LogDialog(viewer.getControl().getShell(), 
                     "Information", null, "Select All Limit Reached",
                     MessageDialog.INFORMATION, new String[] {IDialogConstants.OK_LABEL}, 0);
               dialog.setMessage("The 'Select All' function reached the limit of " + SELECT_ALL_LIMIT + " matching items.");
               dialog.open();
               break;
            }
         }
      }
      
      int[] intIndices = new int[matchedIndices.size()];
      for (int i = 0; i < intIndices.length; i ++)
         intIndices[i] = matchedIndices.get(i).intValue();
      
      // The new selection replaces the old one; no matches gives an empty array, which clears the
      // selection.
      table.setFocus();
      table.setSelection(intIndices);
      table.showSelection();
   }
   
   /**
    * Find date in log entry table
    * 
    * @param findDate
    */
   public void findClosestDate(Date findDate){
      long findDateInMillis;
      //Remove the date delta before comparing against the log entry dates.
      findDateInMillis = findDate.getTime() - logFormat.getDateDelta();
    
      // Every row of the filtered list is offered to the matcher, which gives back the index of
      // the closest one.
      DateMatcher dateMatcher = new DateMatcher(new Date(findDateInMillis));
      for(int i = 0; i < filterList.size(); i ++){ //search through entire table
         LogItem logItem = filterList.get(i);
         dateMatcher.submitMatchCandidate(logItem, i);
      }

      table.setSelection(dateMatcher.getClosestMatchIndex());
      table.showSelection();
   }

   /**
    * Get selected date
    *
    * @param includeAdjustment
    * @return Date
    */
   public Date getSelectedDate(boolean includeAdjustment){
      // Uses the first selected LogItem; returns null when nothing suitable is selected.
      StructuredSelection mySel = (StructuredSelection)viewer.getSelection( );
      if (mySel != null) {
         Object myItem = mySel.getFirstElement( );
         if (myItem != null && myItem instanceof LogItem) {
            long returnDateInMillis = ((LogItem)myItem).getLogDate().getTime();
            if (includeAdjustment)
               returnDateInMillis = returnDateInMillis + logFormat.getDateDelta();
            return new Date(returnDateInMillis);
         }
      }
      return null;
   }
   
   public void highlight(String highlightKeyword) {
      // The refresh makes the label provider repaint every row with the new key.
      fLabelProvider.setSearchKey(highlightKeyword);
      viewer.refresh();
   }
   
   /**
    * @param mapDefaultKeywords
    */
   public void highlight(Map<String, RGB> mapDefaultKeywords) {
      fLabelProvider.setMapHighlightKeywords(mapDefaultKeywords);
      viewer.refresh();
   }

   /**
    * Copy clipboard
    */
   public void copyClipboard(){   // Copy the selections to the clipboard
      // Each selected entry is written in brief form followed by the platform line separator; if
      // one entry can't be read its separator is still added, leaving an empty line.
      StructuredSelection mySel = (StructuredSelection)viewer.getSelection( );
      // A Clipboard holds a system resource, so it is created for this call and disposed at the
      // end even when nothing is copied.
      Clipboard cb = new Clipboard(Display.getDefault());
      List<LogItem> selectedItems = new ArrayList<LogItem>();
      if (mySel != null  && mySel instanceof IStructuredSelection) {
         IStructuredSelection iSel = (IStructuredSelection)mySel;

         for (@SuppressWarnings("rawtypes")
         Iterator iter = iSel.iterator(); iter.hasNext(); ) {
            LogItem myItem = (LogItem)iter.next();
            selectedItems.add(myItem);
         }
         
         if (selectedItems.size() > 0) {
            String returnStr = "";   
            for (LogItem li : selectedItems) {
               try {
                  returnStr += li.toBriefString(logFormat);
               } catch (IOException e) {
                  e.printStackTrace();
               }
               returnStr += System.getProperty("line.separator"); 
            }

            Object[] data = new Object[] {returnStr};
            Transfer[] transArr = new Transfer[] {TextTransfer.getInstance()};
            cb.setContents(data, transArr);
         }
      }
      cb.dispose();
   }

   //Getters and Setters
   public String getTxtFilterStr() {
      return txtFilter.getText();
   }
   public void setTxtFilterStr(String txtFilterStr) {
      // null is shown as an empty box.
      if(txtFilterStr != null){
        txtFilter.setText(txtFilterStr);
      }else{
         txtFilter.setText("");
      }
   }
   public String getBtnFilterStr() {
      return btnFilter.getText();
   }
   public void setBtnFilterStr(String btnFilterStr) {
      btnFilter.setText(btnFilterStr);
      //Make sure the button stays the same size as the label
      btnFilter.pack();
      // The parent is packed too so the top-left bar is laid out again around the resized button.
      topLeftComposite.pack();
   }
   public String getCboFilterAddLinesStr() {
      return cboFilterAddLines.getText();
   }
   public void setCboFilterAddLinesStr(String cboFilterAddLinesStr) {
      cboFilterAddLines.setText(cboFilterAddLinesStr);
   }
   public String getTxtHighlightStr() {
      return txtHighlight.getText();
   }
   public void setTxtHighlightStr(String txtHighlightStr) {
      if(txtHighlightStr != null){
         txtHighlight.setText(txtHighlightStr);
      }else{
         txtHighlight.setText("");
      }
   }
   public String getBtnHighlightStr() {
      return btnHighlight.getText();
   }
   public void setBtnHighlightStr(String btnHighlightStr) {
      // The label is the state the Highlight button handler checks, so only "Highlight" or
      // "Unhighlight" keep the toggle working.
      btnHighlight.setText(btnHighlightStr);
   }

   /**
    * @return the find keyword String
    */
   public String getFindKeyword() {
      return findKeyword;
   }
   /**
    * @param findKeyword
    */
   public void setFindKeyword(String findKeyword) {
      this.findKeyword = findKeyword;
   }


   // A context menu for the table.
   private void setupContextMenu(){
     
      // The popup menu is rebuilt on each right-click, and each item runs a workbench command by
      // id through MySelectionListener.
      table.addMenuDetectListener( new MenuDetectListener(){
         private Menu menu;

         public void menuDetected(MenuDetectEvent e){
            // A new popup menu is built on every right-click; the previous one is disposed.
            if (menu != null && !menu.isDisposed()) {
               menu.dispose();
            }
            menu = new Menu(table.getShell(), SWT.POP_UP);
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText("Filter");
            item.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/filter.png"));
            item.addSelectionListener(new MySelectionListener("com.vmware.vide.vlogbrowser.commands.filter"));
            
            item = new MenuItem(menu, SWT.PUSH);
            item.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/find.png"));
            item.setText("Find");
            item.addSelectionListener(new MySelectionListener("com.vmware.vide.vlogbrowser.commands.find"));
            
            item = new MenuItem(menu, SWT.PUSH);   
            item.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/findnext.png"));
            item.setText("Find next...");
            item.addSelectionListener(new MySelectionListener("com.vmware.vide.vlogbrowser.commands.findnext"));
            
            item = new MenuItem(menu, SWT.PUSH);
            item.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/findbydate.png"));
            item.setText("Find or Adjust Date...");
            item.addSelectionListener(new MySelectionListener("com.vmware.vide.vlogbrowser.commands.findbydate"));
          
            item = new MenuItem(menu, SWT.PUSH);
            item.setText("Start/stop recording log browser script");
            // Set record icon
            item.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/start-record-16x16.png"));
            item.setSelection(false);
            item.addSelectionListener(new MySelectionListener("com.vmware.vide.vlogbrowser.commands.recording.toggle"));
            
            item = new MenuItem(menu, SWT.PUSH);
            item.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/highlight.png"));
            item.setText("Highlight");
            item.addSelectionListener(new MySelectionListener("com.vmware.vide.vlogbrowser.commands.highlight"));

            item = new MenuItem(menu, SWT.PUSH);
            item.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/copyclip.png"));
            item.setText("Copy");
            item.addSelectionListener(new MySelectionListener("com.vmware.vide.vlogbrowser.commands.copyclipboard"));
            
            item = new MenuItem(menu, SWT.PUSH);
            item.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/refresh.png"));
            item.setText("Refresh");
            item.addSelectionListener(new MySelectionListener("com.vmware.vide.vlogbrowser.commands.refresh"));
          
            item = new MenuItem(menu, SWT.PUSH);
            item.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/loginfo.png"));
            item.setText("View Log Info");
            item.addSelectionListener(new MySelectionListener("com.vmware.vide.vlogbrowser.commands.loginfo"));
            
            item = new MenuItem(menu, SWT.PUSH);
            item.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/addlogfiles.png"));
            item.setText("Add Log Files");
            item.addSelectionListener(new MySelectionListener("com.vmware.vide.vlogbrowser.commands.addlogfiles"));

            // Menu detect events give display coordinates, which is what Menu.setLocation expects.
            Point pt = new Point(e.x, e.y);
            menu.setLocation(pt);
            menu.setVisible(true);
         }
      });
   }

   /**
    * Runs one workbench command through the handler service of this site when its menu item is
    * chosen; failures are only printed.
    */
   private class  MySelectionListener implements SelectionListener {
      
      private String commandId;
      
      public MySelectionListener(String commandId){
         this.commandId = commandId;
      }

      public void widgetDefaultSelected(SelectionEvent e) {           
      }

      public void widgetSelected(SelectionEvent e) {
         IHandlerService handlerSvc = mySite.getService(IHandlerService.class);
         try {
            handlerSvc.executeCommand(commandId, null);
         } catch (Exception ex) {
            ex.printStackTrace();
         }    
      }          
   }

   public String getLogFilesInfoStr() {
      return logFilesInfoStr;
   }

   public boolean isKeepSynched() {
      return btnKeepSynched.getSelection();
   }

   public String getLogFormatName() {
      return logFormat.getName();
   }
   
   public boolean applyDateDelta(long dateDelta) throws Exception{
      // Changes only on a new value: the labels refresh with the shifted dates, the recorder is
      // told, and true is returned; the same value returns false and does nothing.
      if (logFormat.getDateDelta().longValue() != dateDelta) {
         logFormat.setDateDelta(dateDelta);
         viewer.refresh(true);
         //tell recorder about the date delta change
         recorder.adjustTime(getProjectName(), getResourceName(), Long.toString(dateDelta));
         return true;
      } else {
         return false;
      }
   }      
      
   /**
    * @param message to show that explains operation
    * @param alternativeMessage: a second line of message explaining the alternative used for the same operation
    *
    * @return true if user wishes to proceed with the operation
    */
   public boolean proceedWithLongOperation(String message, String alternativeMessage) {
      int mySize = filterList.size();
      int decision;
      // Under 50000 rows, or after warnings are disabled, returns true without a dialog.
      if (mySize < WARN_THRESHOLD || ignoreLongOpWarning)
         return true;

      // Button indexes 0, 1 and 2 are Proceed, Cancel and "Disable Warnings and Proceed", and
      // Cancel (1) is the default button.
      LogDialog dialog = new LogDialog(viewer.getControl().getShell(), 
            "Warning", null, "Please confirm this potentially long operation",
            MessageDialog.WARNING, new String[] { "Proceed", "Cancel",  "Disable Warnings and Proceed" }, 1);
      dialog.setMessage(message + "\n" +
                        alternativeMessage);
      dialog.open();
      decision = dialog.getReturnCode();

      switch (decision) {
         // Codes 2 and 9 set the flag and then fall through to return true like 10 and 0; every
         // other code returns false.
         case 2: //Proceed and don't show message again
         case 9:
            ignoreLongOpWarning = true;
         case 10: //Proceed     
         case 0:
            return true;
            
         case 1: //Cancel    
            return false;
         default:
            return false;
      }
   }

   public Composite getPageComposite() {
      return pageComposite;
   }
   
   /**
    * Sets the text box ability to be editable or not.
    * 
    * @param editable
    */
   public void setTxtFilterEditable(boolean editable){
      // Matches the filter box's mouse-up listener, which opens the filter command while a named
      // filter is in place.
      txtFilter.setEditable(editable);
      //When the text box is read-only - this is typically because a named filter is in place.
      if(editable){
         txtFilter.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
         txtFilter.setToolTipText("Enter a filter keyword here");
      }else{
         txtFilter.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
         txtFilter.setToolTipText("Named filter configured. " +
               "Click to open the 'Keyword Filtering with a Named Filter' dialog."); 
      }
   }

   public String getExternalFiltersFilePath() {
      return externalFiltersFilePath;
   }

   public void setExternalFiltersFilePath(String externalFiltersFilePath) {
      this.externalFiltersFilePath = externalFiltersFilePath;
   }

   /*
    * Loops through all elements in the Columns XML segment in the logbrowser config. 
    * If it finds one whose Name attribute corresponds to the column name passed in, 
    * the function updates it its WidthWeight attribute with the currentWidth value
    * passed in. It then replaces the existing XML with the updated version.
    * @param columnName
    * @param currentWidth
    */
   private void saveColumnWidths(String columnName, String currentWidth){
      //Get Current Editor
      IWorkbenchPage myPage = mySite.getPage();
      // Nothing is saved without an active editor, although the document edited is always this
      // table's own configuration.
      IEditorPart myEditor = myPage.getActiveEditor();
      
      if(myEditor != null){
         ConfigParser cfgParser = logFileMgr.getCfgParser();
         Document configDoc = cfgParser.getConfigDoc();
         Element element = configDoc.getDocumentElement();
         NodeList nodeListColumns = element.getElementsByTagName("Columns");
         // Needs exactly one Columns element; the first Column whose Name equals the header text
         // gets its WidthWeight set to the pixel width (resizing "Date" to 180 writes "180"), the
         // editor text is rewritten, and the search stops.
         if (nodeListColumns.getLength() == 1){
            Node nodeColumns = nodeListColumns.item(0);
            ArrayList<Node> arrayColumn = XMLUtil.getAllChildrenNamed("Column", nodeColumns);
            for(Iterator<Node> iterator = arrayColumn.iterator(); iterator.hasNext();){
               Node columnNode = iterator.next();
               String nodeName = XMLUtil.getChildValue("Name", columnNode);
               if(nodeName != null && nodeName.equals(columnName)){
                  // update the WidthWeight value within the desired Column tag
                  Node nodeWidthWeight = XMLUtil.getChildNamed("WidthWeight", columnNode);
                  XMLParser.replaceNodeValue(configDoc, nodeWidthWeight, currentWidth, true, true);
                  //Update the editor text with the modified XML
                  myLogBrowserEditor.overwriteTextInEditor(cfgParser.getXmlFromDocument());
                  return;
               }
            }
         }
      }   
   }

   public IFilteredList<LogItem> getFilterList() {
      return filterList;
   }

   public ParserJobListener getParserJobListener() {
      // The listener comes from the worker that owns the parser.
      return logWorker.getParserJobListener();
   }

   /**
    * Thrown only in loadAllLogFilesInTable to end a load with no log files and show its message as
    * a warning.
    */
   private class LoadingLogfilesException extends Exception {
     public LoadingLogfilesException(String msg) {
        super(msg);
     } 
   }
    /**
     * @param visible the status of the advanced unhighlight linl
     */
    public void setVisibleLinkAdvancedUnhighlight(boolean visible){
       advancedUnhighlightLink.setVisible(visible);
    }

   /**
    * @return the ConfigParser that is used by this Edtior's logFileMgr
    */
   public ConfigParser getConfigParser() {
      // The same parser whose document saveColumnWidths edits.
      return logFileMgr.getCfgParser();
   }

   /**
    * @return myLogBrowserEditor 
    */
   public LogBrowserEditor getMyLogBrowserEditor() {
      return myLogBrowserEditor;
   }
   
   public TableViewer getJfaceTableViewer() {
      return viewer;
   }

   
   public String getResourceName() {
      return resName;
   }   

   public String getProjectName() {
      return prjName;
   }

   public LogWorker getLogWorker() {
      return logWorker;
   }

   public LogFormat getLogFormat() {
      return logFormat;
   }
   
}
