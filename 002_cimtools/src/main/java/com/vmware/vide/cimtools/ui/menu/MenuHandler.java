/*
 * A command handler that maps the text of the triggering menu item to a CIM browser view id
 * through CIMBROWSER_MENUS and then refreshes that view. Ids that the engine reports as the WBEM
 * operation view go to WBEMOperationView, and all others go to BrowserView. A refresh failure is
 * shown in a dialog.
 */
package com.vmware.vide.cimtools.ui.menu;

import com.vmware.vide.cimtools.core.cimbrowser.CIMBrowserEngine;
import com.vmware.vide.cimtools.ui.cimbrowser.BrowserView;
import com.vmware.vide.cimtools.ui.cimbrowser.WBEMOperationView;
import com.vmware.vide.cimtools.utils.CIMToolsException;
import com.vmware.vide.cimtools.utils.UtilDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;

public class MenuHandler extends AbstractHandler {
   
   /**
    * Each row holds a menu label and a view id; the label must match the menu item text exactly.
    */
   private static final String[][] CIMBROWSER_MENUS = new String[][] {
         {"CIM Inheritance", "com.vmware.vide.cimtools.inheritanceview"},
         {"CIM Associations (Schema)", "com.vmware.vide.cimtools.schemaview"},
         {"CIM Associations (Instance)", "com.vmware.vide.cimtools.instanceview"},
         {"WBEM Operation", "com.vmware.vide.cimtools.wbemoperationview"}
         };
   
   @Override
   public Object execute(ExecutionEvent event) throws ExecutionException {
      MenuItem menuitem = getCurrentMenuItem(event);
      // With no menu item the lookup gets null, finds no row and returns null, so nothing is
      // refreshed.
      String viewid = getViewId(menuitem != null ? menuitem.getText() : null);
      if(viewid != null && !viewid.isEmpty()) {
         menuOpenCIMBrowser(viewid);
      }
      // Returns TRUE whether or not a view was refreshed.
      return Boolean.TRUE;
   }   
   /**
    * Get current menu item.
    * @param event
    * @return the triggering menu item, or null
    */
   public MenuItem getCurrentMenuItem(ExecutionEvent event) {
      //Need to use the event to get the menu item
      if(event.getTrigger() instanceof Event) {
         Event e = (Event)event.getTrigger();
         if(e.widget instanceof MenuItem) {
            return (MenuItem) e.widget;
         }
      }
      return null;
   }

   private void menuOpenCIMBrowser(String viewid) {
      //refresh cim browser
      try {
         if(CIMBrowserEngine.isWBEMOperationView(viewid)) {
            WBEMOperationView.refreshView(true);
         } else {
            BrowserView.refreshView(viewid, true, null);
         }
      } catch (Exception e) {
         // The exception's own message becomes the dialog text.
         UtilDialog.openDialog(
               CIMToolsException.createCommonException(e.getMessage(), e));
      }
   }
   
   private String getViewId(String menutext) {
      for(String[] menus : CIMBROWSER_MENUS) {
         // The first matching label wins, and calling equals on the constant makes a null menu
         // text return false.
         if(menus[0].equals(menutext)) {
            return menus[1];
         }
      }
      return null;
   }

}
