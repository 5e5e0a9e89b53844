/*
 * Root of the waivers document: a waivers element whose componentType children each unmarshal to a
 * WaiversByCompType, which in turn holds its WaiverData entries.
 */
package com.vmware.vide.dashboard.peweb.waivers;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "waivers")
@XmlAccessorType(XmlAccessType.FIELD)
public class WaiversList {

    @XmlElement(name = "componentType")
    private List<WaiversByCompType> waivers = new ArrayList<WaiversByCompType>();

    /**
     * Returns the live list, so adding through it has the same effect as calling
     * addWaiversByCompType.
     */
    public List<WaiversByCompType> getWaivers() {
        return waivers;
    }

    public void setWaivers(List<WaiversByCompType> waivers) {
        this.waivers = waivers;
    }

    public boolean addWaiversByCompType(WaiversByCompType component) {
        return waivers.add(component);
    }
}
