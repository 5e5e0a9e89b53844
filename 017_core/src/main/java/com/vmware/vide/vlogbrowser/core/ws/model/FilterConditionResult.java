/*
 * A single filter condition as bound to an XML "Condition" element. Each accessor pair maps a
 * private field to a child element, and the filter converter fills one instance per filter item.
 */
package com.vmware.vide.vlogbrowser.core.ws.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/*
 * A single filter condition.
 */
@XmlRootElement(name="Condition")
public class FilterConditionResult {
	// Construction
	public FilterConditionResult() {
		
	}
	
	@XmlElement
	public String getPattern() {
        return _pattern;
	}
	public void setPattern( String pattern) {
        _pattern = pattern;
	}

	/**
	 * Boxed so an unset flag stays null and JAXB leaves the element out; the converter only ever
	 * sets TRUE.
	 */
	@XmlElement(name="isNot")
    public Boolean getIsNot() {
        return _isNot;
    }
    public void setIsNot(Boolean _isNot) {
        this._isNot = _isNot;
    }

    @XmlElement(name="isRegEx")
    public Boolean getIsRegEx() {
        return _isRegEx;
    }
    public void setIsRegEx(Boolean _isRegEx) {
        this._isRegEx = _isRegEx;
    }

    /**
     * Holds "AND", "OR" or null; reading back, any other text, or none, becomes the skip
     * connector.
     */
    @XmlElement
    public String getOperator() {
        return _operator;
    }
    public void setOperator(String _operator) {
        this._operator = _operator;
    }
    
    
    //============= Instance fields ================
    
    private String _pattern;
    private Boolean _isNot;
    private Boolean _isRegEx;
    private String _operator;
}
