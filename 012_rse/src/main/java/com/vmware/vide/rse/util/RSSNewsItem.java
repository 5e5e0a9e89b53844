package com.vmware.vide.rse.util;

/**
 * One item of a news feed: its title and link.
 */
public class RSSNewsItem {
   String label;
   String url;

   public String getLabel() {
      return label;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public String getUrl() {
      return url;
   }

   public void setUrl(String url) {
      this.url = url;
   }
}
