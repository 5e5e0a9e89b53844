package com.vmware.vide.project.config.wizard.project;

import com.vmware.vide.init.ConfigUtil;

import java.util.Hashtable;

/**
 * An "option" node of a category or projectinfo: a property variable and its value.
 */
public class ProjectOption {
   private final String name;
   private final String propertyVariable;
   private final String value;

   public ProjectOption(String name, String propertyVariable, String value) {
      this.name = name;
      this.propertyVariable = propertyVariable;
      this.value = value;
   }

   /**
    * The options of a node keyed by their property variable (the name when none is given).
    * Options without either are skipped.
    */
   public static Hashtable<String, ProjectOption> getOptions(Object config) {
      Hashtable<String, ProjectOption> options = new Hashtable<String, ProjectOption>();
      for (Object node : ConfigUtil.lookupList(config, "option")) {
         String name = ConfigUtil.lookupString(node, "name");
         String var = ConfigUtil.lookupString(node, "property_variable");
         String value = ConfigUtil.lookupString(node, "value");
         ProjectOption opt = new ProjectOption(name, var, value == null ? "" : value);
         if (opt.getPropertyVariable() != null && !opt.getPropertyVariable().isEmpty()) {
            options.put(opt.getPropertyVariable(), opt);
         }
      }
      return options;
   }

   public String getName() {
      return name;
   }

   public String getPropertyVariable() {
      return (propertyVariable == null || propertyVariable.isEmpty()) ? name : propertyVariable;
   }

   public String getValue() {
      return value;
   }
}
