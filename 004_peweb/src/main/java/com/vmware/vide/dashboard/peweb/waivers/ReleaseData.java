package com.vmware.vide.dashboard.peweb.waivers;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One release a waiver applies to; with field access its values are the child elements
 * description, version, type and update.
 */
@XmlRootElement(name = "release")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReleaseData {

    private String description;
    private String version;
    private String type;
    private String update;

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getUpdate() {
        return update;
    }
}
