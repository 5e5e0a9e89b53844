/*
 * Adds pre-deploy and post-deploy command strings to FileDeployOperationData. The constructors
 * convert from the other deploy data types and default the commands to empty strings. setAllData
 * overwrites every field of an existing instance in place. getInformationText extends the
 * superclass text with indented command sections.
 */
package com.vmware.vide.deploy;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;

/**
 * class AutoDeployOperationData
 * 
 * The auto deploy related data such as pre-deploy and post-deploy scripts,
 * information text, target destination, target type etc.
 */

public class AutoDeployOperationData extends FileDeployOperationData {
   private String preCommands;
   private String postCommands;

   public AutoDeployOperationData(String name, ArrayList<IResource> resources,
         String targetDestination, String targetType, boolean createEntireDirs, String preCommands,
         String postCommands) {
      super(name, resources, targetDestination, targetType, createEntireDirs);
      this.preCommands = preCommands;
      this.postCommands = postCommands;
   }

   public AutoDeployOperationData(String name, ArrayList<IResource> resources,
         String targetDestination, String targetType, boolean createEntireDirs) {
      // Operations built without commands get empty strings rather than null.
      this(name, resources, targetDestination, targetType, createEntireDirs, "", "");
   }

   public AutoDeployOperationData(AutoDeployOperationData data) {
      this(data.getName(), data.getResources(), data.getTargetDestination(), data.getTargetType(),
            data.getCreateEntireDirs(), data.getPreCommands(), data.getPostCommands());
   }

   public AutoDeployOperationData(FileDeployOperationData data) {
      this(data.getName(), data.getResources(), data.getTargetDestination(), data.getTargetType(),
            data.getCreateEntireDirs());
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   public AutoDeployOperationData(FileDeployExportData data) {
      // The raw cast requires getResources to return an ArrayList at runtime; any other List type
      // throws ClassCastException here.
      this(data.getName(), (ArrayList) data.getResources(), data.getTargetDestination(),
            data.getTargetType(), data.getCreateEntireDirsOption());
   }

   /**
    * Copies every field through the setters, so code that holds a reference to this object sees
    * the new values.
    */
   public void setAllData(AutoDeployOperationData data) {
      this.setName(data.getName());
      this.setResources(data.getResources());
      this.setTargetDestination(data.getTargetDestination());
      this.setTargetType(data.getTargetType());
      this.setCreateEntireDirs(data.getCreateEntireDirs());
      this.setPreCommands(data.getPreCommands());
      this.setPostCommands(data.getPostCommands());
   }

   public String getPreCommands() {
      return this.preCommands;
   }

   public String getPostCommands() {
      return this.postCommands;
   }

   public void setPreCommands(String commands) {
      this.preCommands = commands;
   }

   public void setPostCommands(String commands) {
      this.postCommands = commands;
   }

   @Override
   public String getInformationText() {
      StringBuffer info = new StringBuffer(super.getInformationText());

      // Null or whitespace-only commands add no section at all.
      if (getPreCommands() != null && !getPreCommands().trim().isEmpty()) {
         info.append("Pre-deploy commands: \n    " + formCommands(getPreCommands()));
      }

      if (getPostCommands() != null && !getPostCommands().trim().isEmpty()) {

         // The post section must start on its own line. The pre section ends with trimmed text and
         // no newline, while the superclass text may or may not end with one.
         if (info.charAt(info.length() - 1) != '\n') {
            info.append("\n");
         }

         info.append("Post-deploy commands: \n    " + formCommands(getPostCommands()));
      }

      return info.toString();
   }
   
   private String formCommands(String commandsText) {
      // Indents every continuation line by four spaces; the first line gets its indent from the
      // header string. "ls\ncd /tmp\n" becomes "ls\n    cd /tmp\n    ", and trim turns it into
      // "ls\n    cd /tmp".
      return commandsText.replaceAll("\n", "\n    ").trim();
   }
}
