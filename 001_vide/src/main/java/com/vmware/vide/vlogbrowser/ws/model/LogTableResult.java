/*
 * JAXB bean for whichever part of a log reply the server fills in: a page of rows, the entry
 * count, find hits or the filter list. All of it is marshalled as one LogTable element.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A page of log entries, or a count, find result or filter list of one log.
 */
@XmlRootElement(name = "LogTable")
public class LogTableResult
{
    /**
     * Primitive int, so it marshals as 0 when the server leaves it unset.
     */
    private int numEntries;
    private String status;
    private String time;
    /**
     * rows and filters start as empty lists, so callers can add to them without a null check.
     * columns and findRows stay null until they are set.
     */
    private List<LogEntryResult> rows = new ArrayList<LogEntryResult>();
    private String[] columns;
    /**
     * Row indexes a find matched, held as boxed Integers. JAXB writes one findRows element per
     * entry.
     */
    private Integer[] findRows;
    private List<FilterResult> filters = new ArrayList<FilterResult>();

    @XmlElement
    public int getNumEntries()
    {
        return numEntries;
    }

    public void setNumEntries(int numEntries)
    {
        this.numEntries = numEntries;
    }

    @XmlElement
    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    /**
     * Date delta (milliseconds) of the log's time column.
     */
    @XmlElement
    public String getTime()
    {
        return time;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    @XmlElement
    public List<LogEntryResult> getRows()
    {
        return rows;
    }

    public void setRows(List<LogEntryResult> rows)
    {
        this.rows = rows;
    }

    @XmlElement
    public String[] getColumns()
    {
        return columns;
    }

    public void setColumns(String[] columns)
    {
        this.columns = columns;
    }

    @XmlElement
    public Integer[] getFindRows()
    {
        return findRows;
    }

    public void setFindRows(Integer[] findRows)
    {
        this.findRows = findRows;
    }

    /**
     * Each filter is written as its own Filter element, which is the same name FilterResult uses
     * as its root element.
     */
    @XmlElement(name = "Filter")
    public List<FilterResult> getFilters()
    {
        return filters;
    }

    public void setFilters(List<FilterResult> filters)
    {
        this.filters = filters;
    }
}
