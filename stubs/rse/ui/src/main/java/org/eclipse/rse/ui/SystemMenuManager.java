/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;

/** The context menu of the Remote Systems view as adapters see it. */
public class SystemMenuManager {
   private final IMenuManager menu;

   public SystemMenuManager(IMenuManager menu) {
      this.menu = menu;
   }

   public IMenuManager getMenuManager() {
      return menu;
   }

   /** Adds the action to the named group, or at the end when the menu has no such group. */
   public void add(String group, IAction action) {
      if (group != null && menu.find(group) != null) {
         menu.appendToGroup(group, action);
      } else {
         menu.add(action);
      }
   }
}
