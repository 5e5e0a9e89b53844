/*
 * JAXB bean for a named filter, marshalled as a Filter element holding a Name element and one
 * conditions element per row. The CLI test in this document shows the exact XML that results.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The client's copy of a named filter (019's server copy also converts a core LogFilter).
 */
@XmlRootElement(name = "Filter")
public class FilterResult
{
    private String name;
    /**
     * Null until set; each row object becomes its own conditions element.
     */
    private List<FilterConditionRowResult> conditions;

    @XmlElement(name = "Name")
    public String getFilterName()
    {
        return name;
    }

    public void setFilterName(String filterName)
    {
        this.name = filterName;
    }

    @XmlElement
    public List<FilterConditionRowResult> getConditions()
    {
        return conditions;
    }

    public void setConditions(List<FilterConditionRowResult> conditions)
    {
        this.conditions = conditions;
    }
}
