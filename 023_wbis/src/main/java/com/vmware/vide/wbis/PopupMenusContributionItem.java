/*
 * Builds popup-menu entries at run time, one push item for each popup menu description from
 * ExtensionManager whose conditions hold. For a description with an object class,
 * countObjectSelected tests the workbench selection against that class, the adaptable flag and a
 * name filter, which compileNameFilterPattern turns into a regex. enableMenuItemByEnablesFor then
 * greys the item out according to that count. For other descriptions, isTargetIdAvailable and
 * haveTargetId check that the active part or editor registers the target context-menu id.
 * Selecting an item loads the action class from the description's bundle and runs it as an action
 * delegate against the active part and current selection.
 */
package com.vmware.vide.wbis;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.PartSite;
import org.osgi.framework.Bundle;

/**
 * 
 * Handles the task of menu contribution. Popup menu is populated dynamically
 * 
 * at run time.
 * 
 */

public class PopupMenusContributionItem
    extends ContributionItem {
   // Logger
   private static ILog logger = Activator.getDefault().getLog();



   public PopupMenusContributionItem() {

   }



   public PopupMenusContributionItem(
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

      // The description list and the workbench state are read when fill runs, so the entries
      // reflect the moment the menu is built.
      List<VMwarePopupMenusDescription> descs =
         ExtensionManager.INSTANCE.getVMwarePopupMenus();

      for (final VMwarePopupMenusDescription desc : descs) {

         // do not mess with menu separators etc
         String style = desc.getStyle();
         // A null style counts as push; any other style, such as a separator, is skipped entirely.
         if (style != null && !style.equals("push"))
            continue;

         // count stays 0 for target-id contributions; it is only used by the enablesFor check,
         // which is applied only when an object class is set.
         int count = 0;
         if (this.isObjectContribution(desc)) {
            // A count of 0 means one of three things: the selection is empty, it is not
            // structured, or an element fails the class, adaptable or name-filter test. In each
            // case the entry is omitted rather than shown disabled.
            count = this.countObjectSelected(desc);
            if (count == 0)
               continue;
         } else {
            if (!this.isTargetIdAvailable(desc))
               continue;
         }

         // Every item is inserted at the same index, so each new one pushes earlier ones down:
         // descriptions A then B end up with B above A.
         final MenuItem item = new MenuItem(menu, SWT.NONE, index);

         // set menu label
         item.setText(desc.getName());

         // set image
         if (desc.getImageDescriptor() != null) {
            if (desc.getImageDescriptor().getImageData().height > 16 || desc
               .getImageDescriptor()
               .getImageData().width > 16) {
               // scale to 16*16
               new Image(
                  item.getDisplay(), desc
                     .getImageDescriptor()
                     .getImageData()
                     .scaledTo(16, 16)).dispose();

            }

            item.setImage(ImageUtil.createMenuIconImage(desc.getImageDescriptor()));
            // The icon image is disposed together with its menu item. This listener is only added
            // when an image was set, so getImage is not null here.
            item.addDisposeListener(new DisposeListener() {
               @Override
               public void widgetDisposed(
                  DisposeEvent e) {

                  item.getImage().dispose();

               }
            });
         }

         String enablesFor = desc.getEnablesFor();
         if (enablesFor != null && desc.getObjectClass() != null) {
            // enableMenuItemByEnablesFor can only disable. A disabled item stays visible in the
            // menu, but the continue leaves it without a selection listener.
            this.enableMenuItemByEnablesFor(enablesFor, count, item);
            if (!item.isEnabled())
               continue;
         }

         // add menu item action
         item.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(
               SelectionEvent event) {

               // The action class is resolved through the contributing bundle's class loader;
               // without a bundle the click does nothing.
               Bundle bundle = desc.getBundle();
               if (bundle == null)
                  return;

               try {
                  Class<?> clazz = bundle.loadClass(desc.getActionClass());

                  // newInstance needs an accessible no-argument constructor; failures land in the
                  // catch blocks below and are only logged.
                  IActionDelegate delegate = (IActionDelegate) clazz.newInstance();

                  IWorkbenchWindow ww =
                     PlatformUI.getWorkbench().getActiveWorkbenchWindow();

                  IWorkbenchPart part = ww.getActivePage().getActivePart();

                  // SimpleAction wraps the delegate so it receives an IAction whose run calls back
                  // into the same delegate.
                  IAction action = new SimpleAction(delegate);
                  // Object delegates get the active part, then the current selection, then run, in
                  // that order so run sees both. View delegates are initialised with the view part
                  // instead. A delegate of neither kind, or a view delegate while the active part
                  // is not a view, is instantiated but never run.
                  if (delegate instanceof IObjectActionDelegate && part != null) {
                     ((IObjectActionDelegate) delegate).setActivePart(action, part);
                     ((IObjectActionDelegate) delegate).selectionChanged(action, ww
                        .getSelectionService()
                        .getSelection());
                     ((IObjectActionDelegate) delegate).run(action);

                  } else if (delegate instanceof IViewActionDelegate &&
                     part instanceof IViewPart) {

                     ((IViewActionDelegate) delegate).init((IViewPart) part);
                     ((IViewActionDelegate) delegate).selectionChanged(action, ww
                        .getSelectionService()
                        .getSelection());
                     ((IViewActionDelegate) delegate).run(action);
                  }

               } catch (ClassNotFoundException e) {
                  // Loading or instantiation failures go to the plug-in log with the exception as
                  // cause, and the menu stays usable.
                  logger.log(new Status(IStatus.ERROR, "com.vmware.vide.wbis", null, e));
               } catch (InstantiationException e) {
                  logger.log(new Status(IStatus.ERROR, "com.vmware.vide.wbis", null, e));
               } catch (IllegalAccessException e) {
                  logger.log(new Status(IStatus.ERROR, "com.vmware.vide.wbis", null, e));
               }
            }
         });

      } // for descs

   }



   /*
    * Is the contribution for a particular class.
    */
   private boolean isObjectContribution(
      VMwarePopupMenusDescription desc) {

      // True exactly when the description names an object class; such contributions are governed
      // by the selection, all others by the target id.
      if (desc.getObjectClass() != null) {
         return true;
      } else {
         return false;
      }
   }



   /**
    * Enable the menu item according to "enablesFor" element in contributions. <br>
    * Pop menu is enabled when given condition is satisfied.
    * 
    * @param enablesFor
    * @param count
    * @param item
    */
   private void enableMenuItemByEnablesFor(
      String enablesFor,
      int count,
      final MenuItem item) {

      // Each branch only calls setEnabled(false), so the item keeps its default enabled state
      // unless the count breaks the rule. For example, "?" with 2 selected disables it, and
      // "multiple" with 1 selected disables it.
      if (enablesFor.equals("!")) {
         // disable menu if there are items selected
         if (count != 0)
            item.setEnabled(false);
      } else if (enablesFor.equals("?")) {
         // disable menu if there are multiple items selected
         if (count > 1)
            item.setEnabled(false);

      } else if (enablesFor.equals("+")) {
         // enable menu if there are at least 1 items selected.
         if (count < 1)
            item.setEnabled(false);

      } else if (enablesFor.equals("multiple")) {
         // enable menu if there are at least 2 items selected
         if (count < 2)
            item.setEnabled(false);

      } else if (enablesFor.matches("\\d+")) {
         // enable menu if there are exact some items selected
         int num = Integer.parseInt(enablesFor);
         // An exact value such as "3" leaves the item enabled only when exactly three elements
         // were counted.
         if (count != num)
            item.setEnabled(false);

      } else if (enablesFor.matches("\\d+\\+")) {
         // enable menu if there are at least given items selected
         int num =
            Integer.parseInt(enablesFor.substring(0, enablesFor.length() - 1));
         // For "2+" the trailing plus is cut off, num becomes 2, and a count of 1 disables the
         // item.
         if (count < num)
            item.setEnabled(false);
      } else if (enablesFor.equals("*")) {
         // no action needed

      } else {
         // Unrecognised values are logged and leave the item enabled.
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.wbis", String
            .format("Bad value [%s] for enablesFor.", enablesFor)));
      }
   }



   /**
    * Count how many selected as whose class "objectClass".
    * 
    * @param desc
    * @return
    */
   private int countObjectSelected(
      VMwarePopupMenusDescription desc) {

      Class<?> objClass = null;
      try {
         Bundle bundle = desc.getBundle();
         // If the object class cannot be loaded from the bundle, the error is logged and 0 makes
         // fill omit the entry.
         objClass = bundle.loadClass(desc.getObjectClass());
      } catch (ClassNotFoundException e) {
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.wbis", null, e));
         return 0;
      }

      IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      ISelectionService service = ww.getSelectionService();
      ISelection s = service.getSelection();
      int count = 0;

      // check if all selections are instances of instance
      if (s instanceof IStructuredSelection) {
         IStructuredSelection ss = (IStructuredSelection) s;
         Iterator<?> it = ss.iterator();

         // The filter is compiled once per call, outside the loop.
         Pattern pattern = null;
         if (desc.getNameFilter() != null) {
            pattern = this.compileNameFilterPattern(desc.getNameFilter());
         }

         while (it.hasNext()) {
            Object o = it.next();
            // The result is all-or-nothing. A single element that is not an instance, lacks a
            // required IResource adapter or fails the filter makes the whole result 0, so 3
            // matching elements plus 1 other yield 0, not 3.
            if (objClass.isInstance(o)) {
               if (desc.isAdaptable()) {
                  if (o instanceof IAdaptable) {
                     // With the adaptable flag set, the element must be IAdaptable and return a
                     // non-null IResource adapter.
                     Object adapter = ((IAdaptable) o).getAdapter(IResource.class);
                     if (adapter == null) {
                        return 0;
                     }
                  } else {
                     return 0;
                  }
               }

               if (pattern != null) {
                  // The filter is tested against the element's toString, and matches requires the
                  // whole string to match.
                  String objectName = objClass.cast(o).toString();
                  Matcher m = pattern.matcher(objectName);
                  if (!m.matches()) {
                     return 0;
                  }
               }

               count++;

            } else {
               return 0;
            }
         }
      }

      return count;

   }



   /**
    * Turns a filter in which only * is special into a regex: literal runs are quoted with
    * Pattern.quote and each * becomes .*. For "*.txt" the first run is empty, .* is appended,
    * index moves to 1, and the rest becomes a quoted ".txt". So "a.txt" matches and "atxt" does
    * not.
    */
   private Pattern compileNameFilterPattern(
      String filter) {

      StringBuilder regexp = new StringBuilder();
      int index = 0;

      scan: while (index < filter.length()) {
         int pos = filter.indexOf("*", index);
         // When no * remains, the rest is quoted and the scan ends. A trailing * instead ends the
         // loop by moving index to the filter length.
         if (pos == -1) {
            regexp.append(Pattern.quote(filter.substring(index)));
            break scan;
         } else {
            regexp.append(Pattern.quote(filter.substring(index, pos)));
            regexp.append(".*");
         }
         index = pos + 1;
      }

      return Pattern.compile(regexp.toString());
   }



   /*
    * Is the target id available in the current context.
    */
   private boolean isTargetIdAvailable(
      VMwarePopupMenusDescription desc) {

      // A description with neither an object class nor a target id is never shown.
      String targetId = desc.getTargetId();
      if (targetId == null)
         return false;

      IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      IWorkbenchPart part = ww.getActivePage().getActivePart();
      // The active part's site is checked first, then the active editor's, and a match on either
      // is enough.
      if (part != null && haveTargetId(part.getSite(), targetId)) {
         return true;
      }

      part = ww.getActivePage().getActiveEditor();
      if (part != null) { return haveTargetId(part.getSite(), targetId); }
      return false;
   }



   /*
    * Is the target id is equal with the current IWorkbenchPartSite
    */
   private boolean haveTargetId(
      IWorkbenchPartSite site,
      String id) {

      // Only a PartSite exposes the context-menu ids registered on the site; any other site counts
      // as no match.
      if (site instanceof PartSite) {
         PartSite partSite = (PartSite) site;
         for (String menuId : partSite.getContextMenuIds()) {
            if (menuId.equals(id))
               return true;
         }
         return false;
      } else
         return false;
   }
}
