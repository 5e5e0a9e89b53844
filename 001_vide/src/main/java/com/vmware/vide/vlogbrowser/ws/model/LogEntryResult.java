/*
 * JAXB bean for one log entry, marshalled as a LogEntry element that holds its time, column
 * values, continuation lines and match group.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One log entry: its column values and continuation lines.
 */
@XmlRootElement(name = "LogEntry")
public class LogEntryResult
{
    private String time;
    /**
     * JAXB writes one values element per array entry, and a null array writes none.
     */
    private String[] values;
    /**
     * All continuation lines of the entry, kept as a single string rather than a list.
     */
    private String extraLines;
    private String group;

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
    public String[] getValues()
    {
        return values;
    }

    public void setValues(String[] values)
    {
        this.values = values;
    }

    @XmlElement
    public String getExtraLines()
    {
        return extraLines;
    }

    public void setExtraLines(String extraLines)
    {
        this.extraLines = extraLines;
    }

    /**
     * Match group parity ("0" or "1") of the entry in a filtered list.
     */
    @XmlElement
    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }
}
