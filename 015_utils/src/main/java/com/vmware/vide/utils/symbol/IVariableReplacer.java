package com.vmware.vide.utils.symbol;

/**
 * Replaces the variables found in a value, e.g. "{{NAME}}", by their values.
 */
public interface IVariableReplacer {

   String replaceVariables(String value);
}
