package com.vmware.vide.vlogbrowser.ws.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The list of target types (the collection element the server wraps them in).
 */
@XmlRootElement(name = "TargetTypes")
public class TargetTypes
{
    private List<TargetType> targetTypes = new ArrayList<TargetType>();

    @XmlElement(name = "TargetType")
    public List<TargetType> getTargetTypes()
    {
        return targetTypes;
    }

    public void setTargetTypes(List<TargetType> targetTypes)
    {
        this.targetTypes = targetTypes;
    }
}
