/*
 * A browser view for the schema view id that turns off menu indexes 3, 4 and 7.
 */
package com.vmware.vide.cimtools.ui.cimbrowser;

public class SchemaView extends BrowserView {
   
   // menu indexes not offered in this view
   private static final int[] MENU_EXCLUDED = {
      3,
      4,
      7
      };
   
   /**
    * Constructor.
    */
   public SchemaView() {
      super("com.vmware.vide.cimtools.schemaview");   
   }
   
   @Override
   protected boolean isMenuValid(String viewid, int menuindex) {
      // The view id is ignored: for example, index 4 returns false and index 5 returns true.
      for(int index : MENU_EXCLUDED) {
         if(menuindex == index) {
            return false;
         }
      }
      return true;
   }
}
