/*
 * Holds one filter condition, made of a pattern, negation and regex flags and an operator, which
 * JAXB writes as a Condition element built from the getters.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Condition")
public class FilterConditionResult
{
    private String _pattern;
    /**
     * Boxed Booleans stay null until set, so JAXB leaves an unset flag out of the XML rather than
     * writing false.
     */
    private Boolean _isNot;
    private Boolean _isRegEx;
    private String _operator;

    @XmlElement
    public String getPattern()
    {
        return _pattern;
    }

    public void setPattern(String value)
    {
        _pattern = value;
    }

    @XmlElement(name="isNot")
    public Boolean getIsNot()
    {
        return _isNot;
    }

    public void setIsNot(Boolean value)
    {
        _isNot = value;
    }

    @XmlElement(name = "isRegEx")
    public Boolean getIsRegEx()
    {
        return _isRegEx;
    }

    public void setIsRegEx(Boolean value)
    {
        _isRegEx = value;
    }

    @XmlElement
    public String getOperator()
    {
        return _operator;
    }

    public void setOperator(String value)
    {
        _operator = value;
    }

}
