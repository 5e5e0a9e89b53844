/*
 * Holds one immutable enable_when condition parsed by UserInput: the other input's title with any
 * checkbox prefix removed, its pattern, and whether it refers to a checkbox.
 */
package com.vmware.vide.project.config.vib;

public class UserInputEnableCondition {
   private final String title;
   private final boolean checkbox;
   private final String pattern;

   public UserInputEnableCondition(String title, String pattern, boolean checkbox) {
      this.title = title;
      this.pattern = pattern;
      this.checkbox = checkbox;
   }

   public String getTitle() {
      return title;
   }

   public String getPattern() {
      return pattern;
   }

   public boolean isCheckbox() {
      return checkbox;
   }
}
