/*
 * JAXB bean for one target type, marshalled as a TargetType element. The id is written as an XML
 * attribute, while the description and the file-system flag are child elements.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A target (host) type as the server's TargetManager lists it.
 */
@XmlRootElement(name = "TargetType")
public class TargetType
{
    private String id;
    private String description;
    private boolean fileSystemSupported;

    /**
     * Written as an attribute rather than an element, so the id appears as id="..." on the
     * TargetType tag itself.
     */
    @XmlAttribute
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    @XmlElement
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    @XmlElement
    public boolean isFileSystemSupported()
    {
        return fileSystemSupported;
    }

    public void setFileSystemSupported(boolean fileSystemSupported)
    {
        this.fileSystemSupported = fileSystemSupported;
    }
}
