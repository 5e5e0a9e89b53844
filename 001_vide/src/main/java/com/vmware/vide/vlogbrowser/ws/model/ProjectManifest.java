/*
 * JAXB bean for the manifest of a fetched bundle. It is marshalled as a Manifest element with the
 * date, source, bundle name and size, plus one LogFile element per log made from the bundle.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A fetched log bundle of a project: where it came from, when, and the logs made from it.
 */
@XmlRootElement(name = "Manifest")
public class ProjectManifest
{
    private String date;
    private String source;
    private String bundle;
    /**
     * Null until set, in which case no LogFile elements are written. The element name is singular
     * because JAXB repeats it once per array entry.
     */
    private LogFileResult[] logFiles;
    /**
     * A long, so sizes beyond int range fit; it is 0 when unset.
     */
    private long bundleSize;

    @XmlElement
    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    @XmlElement
    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    @XmlElement
    public String getBundle()
    {
        return bundle;
    }

    public void setBundle(String bundle)
    {
        this.bundle = bundle;
    }

    @XmlElement(name = "LogFile")
    public LogFileResult[] getLogFiles()
    {
        return logFiles;
    }

    public void setLogFiles(LogFileResult[] logFiles)
    {
        this.logFiles = logFiles;
    }

    @XmlElement
    public long getBundleSize()
    {
        return bundleSize;
    }

    public void setBundleSize(long bundleSize)
    {
        this.bundleSize = bundleSize;
    }
}
