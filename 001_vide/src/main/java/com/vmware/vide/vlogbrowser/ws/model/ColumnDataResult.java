/*
 * JAXB bean for one log column. It is marshalled as a Column element with three child elements,
 * each taken from its annotated getter, and JAXB and callers fill it back through the setters.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One column of a log: name, visibility and width weight.
 */
@XmlRootElement(name = "Column")
public class ColumnDataResult
{
    private String fieldName;
    private boolean visible;
    /**
     * Relative width weight of the column; as a plain int it is 0 when never set.
     */
    private int fieldWidth;

    @XmlElement
    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    @XmlElement
    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    @XmlElement
    public int getFieldWidth()
    {
        return fieldWidth;
    }

    public void setFieldWidth(int fieldWidth)
    {
        this.fieldWidth = fieldWidth;
    }
}
