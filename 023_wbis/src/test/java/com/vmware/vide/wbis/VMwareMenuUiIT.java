/*
 * Tests that run off the UI thread and push each workbench step onto it with ui, polling with
 * waitFor where the result appears later. fill renders a contribution item into a throwaway pop-up
 * menu, so its items can be found by label and clicked with synthetic Selection events. One test
 * opens a view, a new wizard and the dashboard editor from the menus. The other selects a proxy
 * host and checks that the pop-up item lists only the non-adaptable actions registered for that
 * host type.
 */
package com.vmware.vide.wbis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

/** The VMware menu in the running workbench: its items list the com.vmware contributions and open them. */
public class VMwareMenuUiIT {

   static <T> T ui(Callable<T> c) {
      Object[] r = new Object[1];
      Display.getDefault().syncExec(() -> {
         try {
            r[0] = c.call();
         } catch (Exception e) {
            // The exception itself is stored as the result and told apart by its type afterwards.
            r[0] = e;
         }
      });
      if (r[0] instanceof Exception) {
         // Wrapping in AssertionError makes a failing step fail the test like an assert.
         throw new AssertionError((Exception) r[0]);
      }
      @SuppressWarnings("unchecked")
      T t = (T) r[0];
      return t;
   }

   static void waitFor(Callable<Boolean> c) throws Exception {
      // Polls up to 100 times, 200 ms apart (about 20 s), then asserts once more, so a timeout
      // fails the test.
      for (int i = 0; i < 100 && !ui(c); i++) {
         Thread.sleep(200);
      }
      assertTrue(ui(c));
   }

   static IWorkbenchPage page() {
      return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
   }

   /** The items the contribution item fills into a fresh menu (a cascade's items when it makes one). */
   static MenuItem[] fill(ContributionItem item) {
      // The menu is parented to the workbench shell and is never shown.
      Menu menu = new Menu(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.POP_UP);
      item.fill(menu, 0);
      MenuItem[] items = menu.getItems();
      // A lone item with a submenu is treated as a cascade: one cascade holding three entries
      // returns those three entries.
      return items.length == 1 && items[0].getMenu() != null ? items[0].getMenu().getItems() : items;
   }

   static MenuItem find(MenuItem[] items, String text) {
      for (MenuItem i : items) {
         if (i.getText().equals(text)) {
            return i;
         }
      }
      throw new AssertionError(text + " not in the menu");
   }

   static Shell shell(String titlePrefix) {
      for (Shell s : Display.getDefault().getShells()) {
         // Only visible shells whose title starts with the prefix count.
         if (s.isVisible() && s.getText().startsWith(titlePrefix)) {
            return s;
         }
      }
      return null;
   }

   @Test
   public void viewsNewWizardsAndDashboardOpenFromTheMenu() throws Exception {
      ui(() -> {
         find(fill(new VMwareViewsContributionItem()), "WBIS Test View").notifyListeners(SWT.Selection, new Event());
         return null;
      });
      assertNotNull(ui(() -> page().findView("com.vmware.vide.wbis.tests.view")));

      TestWizard.opened = null;
      MenuItem wizard = ui(() -> find(fill(new NewWizardsContributionItem()), "WBIS Test Wizard"));
      // asyncExec because the wizard dialog runs its own event loop until it closes, so a
      // synchronous click would not return.
      Display.getDefault().asyncExec(() -> wizard.notifyListeners(SWT.Selection, new Event()));
      waitFor(() -> TestWizard.opened != null);
      // Closing the shell dismisses the wizard, so it does not block later steps.
      Display.getDefault().syncExec(() -> TestWizard.opened.getContainer().getShell().close());

      ui(() -> {
         find(fill(new DashboardContributionItem()), "Dashboard").notifyListeners(SWT.Selection, new Event());
         return null;
      });
      waitFor(() -> page().getActiveEditor() != null
            && "com.vmware.vide.dashboard.editor".equals(page().getActiveEditor().getSite().getId()));

      // Help > About still opens the About dialog
      Display.getDefault().asyncExec(() -> {
         try {
            // Runs asynchronously because the modal About dialog blocks until closed; a failure
            // here is thrown on the UI thread, not in the test.
            PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.help.aboutAction", null);
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      });
      waitFor(() -> shell("About") != null);
      Display.getDefault().syncExec(() -> shell("About").close());
   }

   @Test
   public void popupListsTheActionsForTheSelection() throws Exception {
      // the Remote Systems host type the rse bundle's actions are for
      Class<?> host = Platform.getBundle("com.vmware.vide.rse").loadClass("org.eclipse.rse.core.model.IHost");
      // Dynamic proxy of the host interface: equals is identity, hashCode is 1, and every other
      // method returns null.
      Object aHost = Proxy.newProxyInstance(host.getClassLoader(), new Class<?>[] { host },
            (p, m, a) -> m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 1 : null);
      // the rse bundle registers its host actions adaptable: the platform lists them, this item not again
      Set<String> expected = new HashSet<>();
      // Adaptable contributions go here and the rest into expected; only expected should appear in
      // the item's menu.
      Set<String> listedByThePlatform = new HashSet<>();
      for (VMwarePopupMenusDescription d : ExtensionManager.INSTANCE.getVMwarePopupMenus()) {
         if (host.getName().equals(d.getObjectClass())) {
            (d.isAdaptable() ? listedByThePlatform : expected).add(d.getName());
         }
      }
      // Guards the split: at least one host action must be listed by the platform.
      assertTrue(listedByThePlatform.contains("SSH Configuration..."));

      ui(() -> page().closeAllEditors(false));
      TestView view = ui(() -> (TestView) page().showView("com.vmware.vide.wbis.tests.view"));
      // The view must be the active part before its selection is set and the menu is filled.
      waitFor(() -> page().getActivePart() == view);
      ui(() -> {
         // setSelection notifies listeners, so the workbench selection becomes the proxy host.
         view.setSelection(new StructuredSelection(aHost));
         return null;
      });
      List<String> shown = new ArrayList<>();
      ui(() -> {
         for (MenuItem i : fill(new PopupMenusContributionItem())) {
            // Only enabled items count as shown.
            if (i.isEnabled()) {
               shown.add(i.getText());
            }
         }
         return null;
      });
      assertEquals(expected, new HashSet<>(shown));
      // The size check catches duplicates that the set comparison would hide.
      assertEquals(expected.size(), shown.size());

      ui(() -> {
         view.setSelection(StructuredSelection.EMPTY);
         return null;
      });
      // With an empty selection the item adds no entries at all.
      assertEquals(0, (int) ui(() -> fill(new PopupMenusContributionItem()).length));
   }
}
