/*
 * Loads a set of log files described by an XML configuration file and serves a filtered view of
 * their parsed entries. open() reads the configuration once into a ConfigParser, LogFileManager
 * and LogFormat, then has the BaseLogWorker stage, marshal and parse the files into the filtered
 * list. The find methods all work on that list, so they need a successful open() first.
 * updateFilter() swaps the single matcher filter on the list according to the selected LogFilter
 * and then tells the registered listeners. save() and saveFilters() write the parser's document
 * back over the configuration file.
 */
package com.vmware.vide.vlogbrowser.ws;

import com.vmware.vide.vlogbrowser.core.chart.IFilterListener;
import com.vmware.vide.vlogbrowser.core.fileops.BaseLogWorker;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileManager;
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
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.LogItemMatcher;
import com.vmware.vide.vlogbrowser.core.parser.LogParser;
import com.vmware.vide.vlogbrowser.core.parser.MultiMatcher;
import com.vmware.vide.vlogbrowser.core.parser.MultiMatcherFactory;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class LogFileAnalyzer {
    /**
     * _name labels the filtered list and the progress text. _location is the path of the
     * configuration file that open() reads and save() overwrites, and it is the key
     * LogProjectManager uses to look analyzers up.
     */
    public String _name;
    public String _location;

    /**
     * Called in registration order by notifyFilteredListeners after each updateFilter.
     */
    public transient List<IFilterListener<LogItem>> filterListListener;


    /**
     * Set by open(), and null until the configuration has been read, so the find and filter
     * methods require open() first.
     */
    private IFilteredList<LogItem> filterList;
    /**
     * The one filter currently installed on filterList; updateFilter replaces it, and removes it
     * again when filtering is off.
     */
    private IFilter<LogItem> matcherFilter;

    private ConfigParser cfgParser;
    private LogFileManager logFileMgr;
    private LogFormat myLogFormat;
    /**
     * fLogFilter is the selected filter; defaultLogFilter is the fallback that useLogFilter picks
     * for a blank or unknown name.
     */
    private LogFilter fLogFilter;
    private LogFilter defaultLogFilter;
    private Map<String,LogFilter> namedLogFilters;
    /**
     * Shared worker that stages and parses the files; open() points it at this analyzer's list,
     * format and file manager on every load.
     */
    private BaseLogWorker logWorker = new BaseLogWorker(new LogParser());
    /**
     * Set only after a full load in open(), so a later open() returns at once.
     */
    private boolean loaded;

    /**
     * findPattern stops collecting matches once it has this many.
     */
    private static int MAX_FIND_COUNT = 1000;

    /**
     * Used only by findDate; text that doesn't fit DATE_FORMAT_STRING makes findDate return an
     * empty list.
     */
    private DateFormat stdDateFormat;
    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Package-private: instances come from LogProjectManager.getLogFileAnalyzer. Nothing is read
     * here; the configuration waits for open().
     */
    LogFileAnalyzer(String name, String location) {

        _name = name;
        _location = location;

        defaultLogFilter = new LogFilter("", 0, 2);
        fLogFilter = defaultLogFilter;
        filterListListener = new LinkedList<IFilterListener<LogItem>>();
        stdDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING);
    }

    public void reportReadError() {

    }

    /**
     * Returns true once entries are loaded. Returns false when the configuration lists no files or
     * loading fails. Errors while reading the configuration propagate as an Exception wrapping the
     * cause.
     */
    public synchronized boolean open() throws Exception {

        // Only the first call reads the configuration; once the log files have loaded, later calls
        // return true without reloading anything.
        if (cfgParser==null) {
            try {
                File cfgFile = new File(_location);
                InputStream configInputStream = new FileInputStream(cfgFile);
                cfgParser = new ConfigParser(cfgFile, configInputStream);
                logFileMgr = new LogFileManager(cfgParser);
                myLogFormat = cfgParser.getLogFormat();
                namedLogFilters = cfgParser.getLogFilters();
                filterList = new LogItemFilteredList(_name,
                        new LogItemSerializator(myLogFormat.getDateFormat()));
            }
            catch (Exception e) {
                // Reset so the next open() retries reading the configuration instead of going on
                // to the file load with half-set fields.
                cfgParser = null;
                throw new Exception(e);
            }
        }
        else if (loaded)
            return true;


        // Always reload the staging area
        final boolean forceReload = true;

        // A NullProgressMonitor discards the subtask and work reports, so these calls only mark
        // the loading steps.
        final NullProgressMonitor myMonitor = new NullProgressMonitor();
        myMonitor.subTask("Waiting for access to log entry list...");
        myMonitor.worked(1);


        try {

            myMonitor.subTask("Initializing log entry table...");
            myMonitor.worked(1);

            // Closing old files
            myMonitor.subTask("Checking log file staging area...");
            // Closes the random-access files of any previous load before the staging area is
            // rebuilt.
            myLogFormat.closeAllRandAccFiles();

            List<RAFile> raFiles = null;
            // Because forceReload is fixed to true, the manifest branch never runs and raFiles
            // always comes from getFileList below.
            logFileMgr.prepareStagingDir(forceReload);
            if (!forceReload)
                raFiles = logFileMgr.loadFilesFromManifest();

            // Get log files
            myMonitor.worked(1);
            myMonitor.subTask("Preparing to load " + _name);

            // Marshal log files, as necessary
            logWorker.setFilterList(filterList);
            logWorker.setLogFormat(myLogFormat);
            logWorker.setLogFileMgr(logFileMgr);

            if (raFiles==null || raFiles.size() == 0) {
                raFiles = logFileMgr.getFileList();

                // An empty file list still parses, giving an empty table, but open() returns false
                // and loaded stays false, so the next call loads again.
                if (raFiles.size() == 0) {
                    logWorker.parseFilesIntoTable(myMonitor);
                    return false;
                }

                // A limit of -1 keeps every file; any other value has trimFileList cut the list to
                // that many megabytes.
                int lim = myLogFormat.getSizeLimitMB();

                if (lim != -1)
                    raFiles = logFileMgr.trimFileList(raFiles, lim);

                logWorker.marshalLogFiles(raFiles, myMonitor);
            }

            // Hands the marshalled files to the format, then fills filterList from them.
            myLogFormat.loadNewRAFileList(raFiles);
            logWorker.parseFilesIntoTable(myMonitor);
            myMonitor.worked(1);
            loaded = true;
        } catch (Exception e) {
            // Load errors are logged and reported as false rather than thrown; loaded stays false,
            // so a later open() tries again.
            LogBrowserWsPlugin.log(e);
            myMonitor.setCanceled(true);
            reportReadError();
            return false;
        }

        return true;
    }

    /**
     * Overwrites the configuration file with the parser's current XML as UTF-8. On an I/O error it
     * appends the message to errorMsg and returns false. Requires open() first, since cfgParser is
     * set there.
     */
    public boolean save(StringBuilder errorMsg){

        String content = cfgParser.getXmlFromDocument();

        File cfgFile = new File(_location);
        FileWriter writer = null;
        try {
            writer = new FileWriter(cfgFile, StandardCharsets.UTF_8);
            writer.write(content);
        } catch (IOException e){
            errorMsg.append(e.getMessage());
            return false;
        } finally {
            // A failure on close also counts as a failed save, even when the write itself
            // succeeded.
            if (writer != null){
                try {
                writer.close();
                } catch (IOException e){
                    errorMsg.append(e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds a node for each named filter to the parser's document, then writes the file. The first
     * failing add stops the loop and skips the save.
     */
    public boolean saveFilters(StringBuilder errorMsg){

        Set<Map.Entry<String,LogFilter>> entries =
                namedLogFilters.entrySet();

        Iterator<Map.Entry<String,LogFilter>> it = entries.iterator();

        while(it.hasNext()){
            Map.Entry<String,LogFilter> e = it.next();
            try{
                cfgParser.addLogFilterNode(e.getValue());
            } catch (Exception e1){
                errorMsg.append(e1.getMessage());
                return false;
            }
        }
        return save(errorMsg);
    }

    public synchronized void addFilterListener(IFilterListener<LogItem> listener) {
        filterListListener.add(listener);

    }

    public synchronized void removeFilterListener(IFilterListener<LogItem> listener) {
        filterListListener.remove(listener);
    }

    /**
     * To notify the listeners that the matching has been done.
     */
    public void notifyFilteredListeners() {
        for (IFilterListener<LogItem> listener : filterListListener) {
            // Each listener gets the same filterList instance, already refreshed with the current
            // filter.
            listener.filterPerformed(filterList);
        }
    }

    public IFilteredList<LogItem> getFilterList() {
        return filterList;
    }

    public LogFormat getLogFormat() {
        return myLogFormat;
    }

    /**
     * Loading runs inside open(), which holds this analyzer's lock until the entries are parsed.
     */
    public synchronized boolean isWorking() {
        return false;
    }

    /**
     * Selects the active filter by name. Null, empty or unknown names fall back to
     * defaultLogFilter; for example, useLogFilter("x") with no filter named x returns the default.
     * This only selects the filter; updateFilter must run to apply it.
     */
    public LogFilter useLogFilter(String name) {
        if (name == null || name.isEmpty()) {
            fLogFilter = defaultLogFilter;
        } else {
            Map<String, LogFilter> filters = getNamedFilterList();
            fLogFilter = filters.get(name);
            if (fLogFilter == null) {
                fLogFilter = defaultLogFilter;
            }
        }
        return fLogFilter;
    }

    public LogFilter getLogFilter() {
        return fLogFilter;
    }

    /**
     * Applies the selected fLogFilter to filterList and then notifies the listeners. A disabled
     * filter removes the installed one, so every entry shows.
     */
    public void updateFilter(IProgressMonitor myMonitor) throws Exception {

            if (!fLogFilter.isFilterEnabled()) {
                myMonitor.subTask("Removing filter from table...");
                myMonitor.worked(3);
                // Without a filter the table shows every entry.
                filterList.removeFilter(matcherFilter);
                filterList.refresh(new SubProgressMonitor(myMonitor, 1));
            } else {
                // Builds one matcher from the filter's criteria, checked against this log format.
                MultiMatcher matcher = MultiMatcherFactory.getMultiMatcher(fLogFilter, getLogFormat());

                final int threshold = fLogFilter.getNumSurroundingLines();

                // Each match also keeps up to threshold entries on each side, and each run of kept
                // entries gets its own group id.
                if (threshold > 0) {
                    // Grouping is given the unfiltered entries so it can reach the neighbours of
                    // each match.
                    matcherFilter = new GroupMatcherFilter(matcher, threshold, filterList.getUnfiltered());
                } else {
                    matcherFilter = new MatcherFilter(matcher);
                }

                myMonitor.subTask("Applying new filter to table...");
                // setFilters replaces any earlier filter with this single one.
                filterList.setFilters(Collections.singletonList(matcherFilter));
                filterList.refresh(new SubProgressMonitor(myMonitor, 1));
            } // if there's a filter to apply

            notifyFilteredListeners();

    }

    public Map<String, LogFilter> getNamedFilterList() {
        return namedLogFilters;
    }

    /**
     * Removes the filter from both the in-memory map and the parser's document; the file changes
     * only on a later save.
     */
    public void deleteFilter(String name) {
        namedLogFilters.remove(name);
        cfgParser.deleteLogFilter(name);
    }

    /**
     * Returns, in ascending order, the indexes of rows from startingRow onward where any field
     * matches findKeyword, stopping at MAX_FIND_COUNT. For example, startingRow 50 with matches at
     * rows 52 and 90 gives [52, 90]. A startingRow at or past the end yields an empty list.
     */
    public List<Integer> findPattern(String findKeyword, int startingRow) {

        // Rows are indexes into the current (filtered) view, as the entries call pages it.
        final List<LogItem> items = getFilterList();

        final LogItemMatcher lim = new LogItemMatcher(findKeyword, myLogFormat);
        final List<Integer> matchedIndices = new ArrayList<Integer>();
        for (int i = startingRow; i < filterList.size(); i++) {
            LogItem li = items.get(i);
            if (lim.matchesSomeField(li)) {
                matchedIndices.add(i);
                // if exceed max find count
                if (matchedIndices.size() == MAX_FIND_COUNT) {
                    return matchedIndices;
                }
            }
        }
        return matchedIndices;
    }

    /**
     * Scans every row of the filtered view and lets DateMatcher pick the index nearest the target.
     * The format's date delta is subtracted first: with a delta of 3600000 ms, a request for 10:00
     * is matched against 09:00.
     */
    public int findClosestDate(Date findDate) {
        long findDateInMillis = findDate.getTime() - myLogFormat.getDateDelta();
        final DateMatcher dateMatcher = new DateMatcher(new Date(findDateInMillis));
        for (int i = 0; i < filterList.size(); i++) {
            final LogItem logItem = filterList.get(i);
            dateMatcher.submitMatchCandidate(logItem, i);
        }
        return dateMatcher.getClosestMatchIndex();
    }

    /**
     * Parses theDate with DATE_FORMAT_STRING. Returns a one-element list holding the closest row,
     * or an empty list when the text can't be parsed.
     */
    public List<Integer> findDate(final String theDate) {
        final List<Integer> foundRow = new ArrayList<Integer>();
        try {
            Date date = stdDateFormat.parse(theDate);
            int row = findClosestDate(date);
            foundRow.add(row);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return foundRow;
    }

    /**
     * Returns null before open() has set the log format; otherwise returns the format's current
     * random-access file list.
     */
    public List<RAFile> getAllFiles() {
        if(myLogFormat == null) {
            return null;
        }
        return myLogFormat.getRandAccFileList();
    }

}
