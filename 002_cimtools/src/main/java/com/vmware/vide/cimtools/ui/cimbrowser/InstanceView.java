/*
 * A browser view for the instance view id that turns off menu indexes 3, 5 and 7.
 */
package com.vmware.vide.cimtools.ui.cimbrowser;

public class InstanceView extends BrowserView {
   
   // menu indexes not offered in this view
   private static final int[] MENU_EXCLUDED = {
      3,
      5,
      7
      };
   
   /**
    * Constructor.
    */
   public InstanceView() {
      super("com.vmware.vide.cimtools.instanceview");   
   }
   
   @Override
   protected boolean isMenuValid(String viewid, int menuindex) {
      // The view id is ignored: for example, index 5 returns false and index 4 returns true.
      for(int index : MENU_EXCLUDED) {
         if(menuindex == index) {
            return false;
         }
      }
      return true;
   }
}
