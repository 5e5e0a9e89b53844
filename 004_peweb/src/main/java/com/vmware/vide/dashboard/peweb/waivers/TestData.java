package com.vmware.vide.dashboard.peweb.waivers;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One waived test; with field access its values are the child elements name, category and
 * sessionType.
 */
@XmlRootElement(name = "test")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestData {

    private String name;
    private String category;
    private String sessionType;

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getSessionType() {
        return sessionType;
    }
}
