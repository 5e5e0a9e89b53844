package com.vmware.vide.vlogbrowser.ws.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * One row of filter conditions; the conditions of a row are joined by their operators.
 */
public class FilterConditionRowResult
{
    private List<FilterConditionResult> row = new ArrayList<FilterConditionResult>();

    @XmlElement(name = "Condition")
    public List<FilterConditionResult> getRow()
    {
        return row;
    }

    public void setRow(List<FilterConditionResult> row)
    {
        this.row = row;
    }

    public void addCondition(FilterConditionResult condition)
    {
        row.add(condition);
    }
}
