/*
 * JAXB bean marshalled as a DownloadRequest element. Every field is written from its @XmlElement
 * getter and read back through the matching setter, so a getter and its setter must keep the same
 * type for a round trip to work. The fields describe the host and login, the log types wanted, the
 * target project and, for a bundle, its path.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks the server to fetch logs of the given types from a host (or a log bundle at a path) into a
 * project.
 */
@XmlRootElement(name = "DownloadRequest")
public class DownloadRequest
{
    private String hostName;
    /**
     * Log types to fetch. JAXB writes one logxTypes element per array entry, and a null array
     * writes no element at all.
     */
    private String[] logxTypes;
    private String prjName;
    private String userName;
    private String password;
    private String hostType;
    /**
     * Location of a log bundle, the alternative the class doc gives to fetching from hostName.
     */
    private String path;

    @XmlElement
    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    @XmlElement
    public String[] getLogxTypes()
    {
        return logxTypes;
    }

    public void setLogxTypes(String[] logxTypes)
    {
        this.logxTypes = logxTypes;
    }

    @XmlElement
    public String getPrjName()
    {
        return prjName;
    }

    public void setPrjName(String prjName)
    {
        this.prjName = prjName;
    }

    @XmlElement
    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    @XmlElement
    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    @XmlElement
    public String getHostType()
    {
        return hostType;
    }

    public void setHostType(String hostType)
    {
        this.hostType = hostType;
    }

    @XmlElement
    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }
}
