package com.vmware.vide.project.config.wizard.project;

import java.util.List;
import java.util.Map;

/**
 * A "builders/build" node: a builder id with its arguments, or a reference to a named group of
 * builders.
 */
public class Builder {
   private final String name;
   private final String reference;
   private final List<Map<String, String>> args;

   public Builder(String name, List<Map<String, String>> args) {
      this.name = name;
      this.args = args;
      this.reference = null;
   }

   public Builder(String reference) {
      this.name = null;
      this.args = null;
      this.reference = reference;
   }

   public boolean isReference() {
      return reference != null;
   }

   public String getReference() {
      return reference;
   }

   public String getName() {
      return name;
   }

   public boolean hasArguments() {
      return args != null && !args.isEmpty();
   }

   public List<Map<String, String>> getArguments() {
      return args;
   }
}
