/*
 * Groups the waivers of one component type for JAXB: the type name is the name attribute of a
 * componentType element, and each waiver is a direct waiver child, with no wrapper element.
 */
package com.vmware.vide.dashboard.peweb.waivers;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "componentType")
@XmlAccessorType(XmlAccessType.FIELD)
public class WaiversByCompType {

    @XmlAttribute
    private String          name;

    @XmlElement(name = "waiver")
    private List<WaiverData> waiverList = new ArrayList<WaiverData>();

    /**
     * Reads the field bound to the XML name attribute; the accessor names differ from the field
     * name.
     */
    public String getCompType() {
        return name;
    }

    public void setCompType(String compType) {
        name = compType;
    }

    public List<WaiverData> getWaiverList() {
        return waiverList;
    }

    public void setWaiverList(List<WaiverData> waivers) {
        waiverList = waivers;
    }

    public boolean addWaiver(WaiverData waiverData) {
        return waiverList.add(waiverData);
    }
}
