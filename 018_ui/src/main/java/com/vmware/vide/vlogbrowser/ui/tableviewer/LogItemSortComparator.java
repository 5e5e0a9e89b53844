package com.vmware.vide.vlogbrowser.ui.tableviewer;

import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;

import java.io.IOException;
import java.util.Comparator;

import org.eclipse.swt.SWT;

/**
 * Sort comparator that sorts the logs by column.  If the column compares
 * evaluates the same, the sort compares the log index column.
 * 
 */
@SuppressWarnings("unchecked")
public class LogItemSortComparator implements Comparator<LogItem> {
    
    //The column number to sort on
    private int columnIndex;
    
    //The direction of the sort
    private int sortDirection;
    
    //The format of the log
    private LogFormat logFormat;
    
    //The column number that contains the log index
    private int logIndexColumnNumber;
    
   /**
    * Constructor
    * 
    * @param columnIndex Index column that is being sorted by
    * @param sortDirection Sort direction
    * @param logFormat Format of the log
    */
    public LogItemSortComparator(int columnIndex, int sortDirection, LogFormat logFormat){
        this.columnIndex = columnIndex;
        this.sortDirection = sortDirection;
        this.logFormat = logFormat;
        // Read once here; a later change to the format's index column is not seen by this
        // comparator.
        this.logIndexColumnNumber = logFormat.getLogIndexColumnIndex();
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public int compare(LogItem j1, LogItem j2) {
        int sortResult = 0;
        
        try {
            Comparable<Object> comp1 = j1.getLogFieldComparable(columnIndex, logFormat);
            Comparable<Object> comp2 =  j2.getLogFieldComparable(columnIndex, logFormat);
            // Both fields must be non-null and comparable with each other, or this throws.
            sortResult = comp1.compareTo(comp2);
            
            //If field being compared are equal, then use the index column
            //to break the tie
            if (sortResult == 0) {
                comp1 = j1.getLogFieldComparable(this.logIndexColumnNumber, logFormat);
                comp2 =  j2.getLogFieldComparable(this.logIndexColumnNumber, logFormat);
                sortResult = comp1.compareTo(comp2);
            }
        } catch (IOException e) {
            e.printStackTrace();

            // A read failure reports the two items as equal.
            return 0;
        }
        
        // SWT.UP keeps ascending order; any other value, including SWT.DOWN or SWT.NONE, reverses
        // it.
        if (sortDirection == SWT.UP) {
            return sortResult;
        } else {
            return -sortResult;
        }
    }
}
