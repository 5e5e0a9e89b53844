package com.vmware.vide.utils.symbol;

import java.util.Map;

/**
 * {@link IVariableReplacer} that takes the variable values from a map.
 */
public class MapVariableReplacer implements IVariableReplacer {

   private final Map<String, String> variables;

   public MapVariableReplacer(Map<String, String> variables) {
      this.variables = variables;
   }

   @Override
   public String replaceVariables(String value) {
      return Variable.replaceVariables(value, variables);
   }
}
