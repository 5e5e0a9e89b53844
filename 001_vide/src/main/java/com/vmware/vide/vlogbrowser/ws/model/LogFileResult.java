package com.vmware.vide.vlogbrowser.ws.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A log (.logx) of a project as the log browser server lists it.
 */
@XmlRootElement(name = "LogFile")
public class LogFileResult
{
    private String name;
    private String project;
    private String status;
    private String filter;
    private String type;
    private String date;

    @XmlElement
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @XmlElement
    public String getProject()
    {
        return project;
    }

    public void setProject(String project)
    {
        this.project = project;
    }

    /**
     * Load state of the log, e.g. "loaded" or "not loaded".
     */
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
     * Name of the filter in use, if any.
     */
    @XmlElement
    public String getFilter()
    {
        return filter;
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
    }

    @XmlElement
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    @XmlElement
    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }
}
