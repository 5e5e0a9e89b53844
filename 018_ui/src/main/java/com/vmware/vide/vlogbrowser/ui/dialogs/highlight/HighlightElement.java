package com.vmware.vide.vlogbrowser.ui.dialogs.highlight;

import org.eclipse.swt.graphics.RGB;

/**
 * One row of the advanced highlight table: a keyword, its color and whether it is used. Rows are
 * told apart by identity, since the table edits them in place.
 */
public class HighlightElement {
   private boolean enable;
   private String keyword;
   private RGB color;

   /**
    * A new row: enabled, no keyword yet, yellow.
    */
   public HighlightElement() {
      this(true, "", new RGB(255, 255, 0));
   }

   public HighlightElement(boolean enable, String keyword, RGB color) {
      this.enable = enable;
      this.keyword = keyword;
      this.color = color;
   }

   public boolean isEnable() {
      return enable;
   }

   public void setEnable(boolean enable) {
      this.enable = enable;
   }

   public String getKeyword() {
      return keyword;
   }

   public void setKeyword(String keyword) {
      this.keyword = keyword;
   }

   public RGB getColor() {
      return color;
   }

   public void setColor(RGB color) {
      this.color = color;
   }
}
