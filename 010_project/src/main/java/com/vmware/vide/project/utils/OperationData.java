/*
 * Immutable pair of a VariableOperator and its pattern string, visible only inside this package.
 */
package com.vmware.vide.project.utils;

class OperationData {
  private final VariableOperator op;
  private final String pattern;
  
  OperationData(VariableOperator op, String pattern) {
    this.op = op;
    this.pattern = pattern;
  }

  public VariableOperator getOp() {
    return op;
  }

  public String getPattern() {
    return pattern;
  }
}
