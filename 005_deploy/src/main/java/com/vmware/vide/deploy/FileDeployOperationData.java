/*
 * Holds the settings of one deploy operation as live workspace resources rather than stored path
 * strings. A null target type becomes "esx" at construction, and protected setters let subclasses
 * or package code change any field afterwards. The resource list is held by reference, not copied.
 */
package com.vmware.vide.deploy;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;

public class FileDeployOperationData {
   public static final String DEFAULT_TARGET_TYPE = "esx";
   private ArrayList<IResource> resources;
   private String targetDestination;
   private String targetType;
   private boolean createEntireDirs;
   private String name;

   public FileDeployOperationData(String name, ArrayList<IResource> resources, String targetDestination, 
      String targetType, boolean createEntireDirs) {
      this.name = name;
      this.resources = resources;
      this.targetDestination = targetDestination;
      if (targetType == null) {
         this.targetType = DEFAULT_TARGET_TYPE;
      } else {
         this.targetType = targetType;
      }
      this.createEntireDirs = createEntireDirs;
   }

   public String getName() {
      return name;
   }

   public ArrayList<IResource> getResources() {
      return resources;
   }

   public String getTargetDestination() {
      return targetDestination;
   }
   
   public String getTargetType() {
      return targetType;
   }

   public boolean getCreateEntireDirs() {
      return createEntireDirs;
   }

   /**
    * Gives the name, the destination and each resource's full workspace path on its own indented
    * line; the target type and the directory option are not included.
    */
   public String getInformationText() {
      StringBuffer buf = new StringBuffer();
      
      buf.append("Deploy operation: " + getName() + "\n");
      buf.append("Target destination: " + getTargetDestination() + "\n");
      
      buf.append("Resources: " + "\n");
      ArrayList<IResource> resources = getResources();
      for (IResource r : resources) {
         buf.append("    " + r.getFullPath().toString() + "\n");
      }
      
      return buf.toString();
   }
   
   protected void setName(String name) {
      this.name = name;
   }
   
   protected void setTargetDestination(String dest) {
      this.targetDestination = dest;
   }
   
   protected void setTargetType(String type) {
      this.targetType = type;
   }
   
   protected void setResources(ArrayList<IResource> resources) {
      this.resources = resources;
   }
   
   protected void setCreateEntireDirs(boolean option) {
      this.createEntireDirs = option;
   }
}
