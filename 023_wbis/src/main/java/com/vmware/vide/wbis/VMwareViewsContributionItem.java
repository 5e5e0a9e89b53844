/*
 * Adds a Views cascade to a menu; its submenu lists the view descriptions from ExtensionManager,
 * and each entry opens its view on the active workbench page. fill creates the cascade and the
 * submenu and hands the submenu to createSubMenuItems. That method builds one item per
 * description, each with a selection listener and a dispose listener for its icon.
 */
package com.vmware.vide.wbis;

import java.util.List;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Handles menu item display and related actions for all VMware views.
 */

public class VMwareViewsContributionItem
    extends ContributionItem {
   // Logger
   ILog logger = Activator.getDefault().getLog();



   public VMwareViewsContributionItem() {

   }



   public VMwareViewsContributionItem(
      String id) {

      super(id);

   }



   /*
    * (non-Javadoc)
    * 
    * @see
    * org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets
    * .Menu, int)
    */
   public void fill(
      Menu menu,
      int index) {

      // The cascade goes in at the index the menu manager supplies, under a fixed label.
      MenuItem item = new MenuItem(menu, SWT.CASCADE, index);
      item.setText("Views");

      Menu m = new Menu(menu);
      item.setMenu(m);
      this.createSubMenuItems(m);

   }



   void createSubMenuItems(
      Menu menu) {

      // The view list is read when the submenu is built, so it reflects ExtensionManager at fill
      // time.
      List<VMwareViewDescription> views = ExtensionManager.INSTANCE.getVMwareViews();
      for (final VMwareViewDescription desc : views) {
         final MenuItem item = new MenuItem(menu, SWT.NONE);
         item.setText(desc.getName());
         item.setImage(ImageUtil.createMenuIconImage(desc.getImageDescriptor()));

         item.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(
               SelectionEvent event) {

               IWorkbench wb = PlatformUI.getWorkbench();
               IWorkbenchPage page = wb.getActiveWorkbenchWindow().getActivePage();

               try {
                  // showView opens the view or gives focus to an open one; a PartInitException is
                  // logged rather than shown to the user.
                  page.showView(desc.getId());

               } catch (PartInitException e) {
                  VMwareViewsContributionItem.this.logger
                     .log(new Status(IStatus.ERROR, "com.vmware.vide.wbis", null, e));
               }

            }
         });
         item.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(
               DisposeEvent e) {

               // Each icon is released with its item, so rebuilding the menu does not accumulate
               // images.
               item.getImage().dispose();
            }
         });

      }
   }



   /**
    * Reporting the item as dynamic makes JFace menu managers call fill again when the menu is
    * rebuilt, rather than reusing earlier items.
    */
   @Override
   public boolean isDynamic() {

      return true;
   }

}
