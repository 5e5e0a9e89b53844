/*
 * A content panel whose home HTML links to vide:start/. A click on that link, or on the panel's
 * own prefix, loads a bundled FAQ page once and caches it. The panel then shows that page and
 * notifies its observers.
 */
package com.vmware.vide.dashboard;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class GettingStartedPanel extends ContentPanel {
   String content;
   
   private static final String VMWB_OPEN_URL = "vide:start/";

   @Override
   public boolean init() {
      super.init();
      
      return true;
   }
   
   @Override
   public String getHeader() {
      return("Getting Started");
   }

   @Override
   public boolean handleClick(String url) {
      // Accepts any URL beginning with vide:start/ or exactly equal to vide:start; anything else
      // is refused with false.
      if(url.startsWith(VMWB_OPEN_URL)==false && url.equals(getPrefix()) == false) {
         return false;
      }
      
      if (content == null) {
         createContent();
      }
      super.setHtml(content);
      
      this.setChanged();
      this.notifyObservers("");
      return true;
   }
   
   @Override
   public String getPrefix() {
      return ("vide:start");
   }
   
   @Override
   public String getHomeHtml() {
      StringBuilder sb = new StringBuilder();
      sb.append("First-time user? <a href=\"");
      sb.append(VMWB_OPEN_URL);
      sb.append("\">Click here</a>");
      sb.append(" to find useful information and help on how to set up and get started with VMware Workbench.");
      return(sb.toString());
   }
   
   @Override
   public String getLinkDescription(String location) {

      return("Getting Started");

   }
   
   /**
    * Reads the bundled HTML line by line with the platform default encoding. A missing resource
    * gives empty content, and a read error makes the exception message the content; either result
    * is cached for later clicks.
    */
   private void createContent() {
      StringBuilder sb = new StringBuilder();

      File f = getResourceFile("/resources/vmwb_faq.html");
      if (f != null) {
    	  try {
    		  List<String> lines = FileUtils.readLines(f);
    		  for (String s : lines) {
    			  sb.append(s);
    			  sb.append("\n");
    		  }
    	  } catch (Exception e) {
    		  sb.append(e.getMessage());
    	  }
      }

      content = sb.toString();
   }
}
