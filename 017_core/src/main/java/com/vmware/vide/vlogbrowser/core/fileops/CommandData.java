package com.vmware.vide.vlogbrowser.core.fileops;

/**
 * The return code and output of a command run locally or on a target.
 */
public class CommandData {
   private int returnCode;
   private String output = "";

   public CommandData() {
   }

   public int getReturnCode() {
      return returnCode;
   }

   public void setReturnCode(int returnCode) {
      this.returnCode = returnCode;
   }

   public String getOutput() {
      return output;
   }

   public void setOutput(String output) {
      this.output = output;
   }
}
