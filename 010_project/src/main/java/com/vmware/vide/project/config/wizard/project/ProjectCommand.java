package com.vmware.vide.project.config.wizard.project;

import java.util.List;

/**
 * A "project_configurator" or "project_validator" command: an id and its arguments.
 */
public class ProjectCommand {
   private final String command;
   private final List<String> args;

   public ProjectCommand(String command, List<String> args) {
      this.command = command;
      this.args = args;
   }

   public String getCommand() {
      return command;
   }

   public List<String> getArgs() {
      return args;
   }
}
