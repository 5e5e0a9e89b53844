/*
 * JAXB-bound bean for one filter condition, written as a Condition element that holds a pattern, a
 * negation flag, a regex flag and a boolean operator string. Each property is read through an
 * annotated getter backed by a private field.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <pre>
 * &lt;Condition&gt;
 *          &lt;pattern&gt;dispatch&lt;/pattern&gt;
 *          &lt;isNot&gt;false&lt;/isNot&gt;
 *          &lt;isRegEx&gt;false&lt;/isRegEx&gt;
 *          &lt;operator&gt;AND&lt;/operator&gt;
 * &lt;/Condition&gt;
 *</pre>
 */
@XmlRootElement(name = "Condition")
public class FilterConditionResult {

   @XmlElement
   public String getPattern() {
      return _pattern;
   }

   public void setPattern(String pattern) {
      this._pattern = pattern;
   }

   private String _pattern;

   @XmlElement(name="isNot")
   public Boolean isNot() {
      return _isNot;
   }

   public void setNot(boolean notCondition) {
      this._isNot = notCondition;
   }

   /**
    * The flag is a boxed Boolean, so a condition whose flag was never set keeps null rather than
    * false.
    */
   private Boolean _isNot;

   @XmlElement(name="isRegEx")
   public Boolean isRegEx() {
      return _isRegEx;
   }

   public void setRegEx(boolean isRegularExpression) {
      this._isRegEx = isRegularExpression;
   }

   /**
    * Boxed like the negation flag; it stays null until the setter is called.
    */
   private Boolean _isRegEx;

   @XmlElement
   public String getOperator() {
      return _operator;
   }

   /**
    * FilterResult stores only "AND" or "OR" here, and any other connector leaves the value null.
    */
   public void setOperator(String operator) {
      this._operator = operator;
   }

   private String _operator;

}
