/*
 * JAXB bean for the progress of a refresh, marshalled as a Progress element with a status, the
 * work counters and the LogFile it concerns.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Progress of a log refresh: state, bytes done of the total, and the log it concerns.
 */
@XmlRootElement(name = "Progress")
public class ProgressResult
{
    public enum ProgressStatus
    {
        BUSY, DONE, ERROR
    }

    /**
     * Null until set, in which case no status element is written.
     */
    private ProgressStatus status;
    private long totalWork;
    private long work;
    /**
     * Starts as an empty LogFileResult, so a LogFile element is present even when nothing has
     * filled it.
     */
    private LogFileResult logFileResult = new LogFileResult();

    @XmlElement
    public ProgressStatus getStatus()
    {
        return status;
    }

    public void setStatus(ProgressStatus status)
    {
        this.status = status;
    }

    @XmlElement
    public long getTotalWork()
    {
        return totalWork;
    }

    public void setTotalWork(long totalWork)
    {
        this.totalWork = totalWork;
    }

    @XmlElement
    public long getWork()
    {
        return work;
    }

    public void setWork(long work)
    {
        this.work = work;
    }

    /**
     * Synchronized so that callers adding work at the same time do not lose increments. The int
     * amount widens into the long counter.
     */
    public synchronized void incrementWork(int amount)
    {
        work += amount;
    }

    @XmlElement(name = "LogFile")
    public LogFileResult getLogFileResult()
    {
        return logFileResult;
    }

    public void setLogFileResult(LogFileResult logFileResult)
    {
        this.logFileResult = logFileResult;
    }
}
