/*
 * Drives sign-in, the SDK panel and its install wizard in the live workbench. Every widget access
 * runs on the display thread through ui, while the waits poll from the test thread with sleeps
 * between tries. A call that opens a blocking dialog is started with asyncExec, and dialog then
 * finds that dialog by scanning the visible shells. The single test signs in with a wrong password
 * and then the right one, browses SDKs, opens docs, installs a feature and signs out; cleanPage
 * runs before and after it.
 */
package com.vmware.vide.dashboard.peweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.dashboard.ContentPanel;
import com.vmware.vide.dashboard.ContentProvider;
import com.vmware.vide.dashboard.LoginDialog;
import com.vmware.vide.dashboard.NetworkChecker;
import com.vmware.vide.dashboard.PortalManager;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.internal.p2.ui.dialogs.AvailableIUsPage;
import org.eclipse.equinox.internal.p2.ui.dialogs.ProvisioningWizardDialog;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Sign-in and the partner panels in the running workbench, against the portal stand-in
 * (VMWB_REPOSITORY_SERVER..., account VMWB_TEST_PORTAL_USER / VMWB_TEST_PORTAL_PASSWORD).
 */
public class PewebUiIT {

   /**
    * Portal account from the environment, falling back to fixed defaults when a variable is unset.
    */
   static final String USER = System.getenv().getOrDefault("VMWB_TEST_PORTAL_USER", "partner@example.com");
   static final String PASSWORD = System.getenv().getOrDefault("VMWB_TEST_PORTAL_PASSWORD", "secret");

   /**
    * syncExec blocks until the callable has run on the UI thread. The one-element array carries
    * the result out of the lambda, and a thrown exception comes back as an AssertionError in the
    * test thread.
    */
   static <T> T ui(Callable<T> c) {
      Object[] r = new Object[1];
      Display.getDefault().syncExec(() -> {
         try {
            r[0] = c.call();
         } catch (Exception e) {
            r[0] = e;
         }
      });
      if (r[0] instanceof Exception) {
         throw new AssertionError((Exception) r[0]);
      }
      @SuppressWarnings("unchecked")
      T t = (T) r[0];
      return t;
   }

   /** Generous: the portal stand-in and the workbench can be slow on a loaded machine. */
   static void waitUntil(Callable<Boolean> c) throws Exception {
      // Polls up to 300 times at 200 ms, about a minute. It does not assert, so callers check the
      // outcome afterwards.
      for (int i = 0; i < 300 && !ui(c); i++) {
         Thread.sleep(200);
      }
   }

   /** The open dialog (a JFace window keeps itself as its shell's data) of the given type. */
   static <T> T dialog(Class<T> type) throws Exception {
      // Same one-minute budget as waitUntil. Invisible shells are skipped, so a dialog that is
      // closing but not yet disposed is not returned.
      for (int i = 0; i < 300; i++) {
         Object found = ui(() -> {
            for (Shell s : Display.getDefault().getShells()) {
               if (type.isInstance(s.getData()) && s.isVisible()) {
                  return s.getData();
               }
            }
            return null;
         });
         if (found != null) {
            return type.cast(found);
         }
         Thread.sleep(200);
      }
      throw new AssertionError("no " + type.getSimpleName());
   }

   /**
    * Depth-first walk in child order. signIn depends on the user field coming before the password
    * field.
    */
   static void texts(Control c, List<Text> out) {
      if (c instanceof Text) {
         out.add((Text) c);
      } else if (c instanceof org.eclipse.swt.widgets.Composite) {
         Arrays.stream(((org.eclipse.swt.widgets.Composite) c).getChildren()).forEach(k -> texts(k, out));
      }
   }

   static void signIn(String password) throws Exception {
      LoginDialog login = dialog(LoginDialog.class);
      ui(() -> {
         List<Text> fields = new java.util.ArrayList<Text>();
         texts(login.getShell(), fields);
         // The first two Text widgets found are user name and password, in that order.
         fields.get(0).setText(USER);
         fields.get(1).setText(password);
         return null;
      });
      // a failed sign-in opens a modal error from okPressed
      Display.getDefault().asyncExec(() -> login.okPressed());
   }

   /** Dialogs shut as a user would (window close), so their callers see a cancel. */
   static Object closeDialogs() {
      for (Shell s : Display.getDefault().getShells()) {
         if (s.getData() instanceof Dialog) {
            s.close();
         }
      }
      return null;
   }

   /** No dashboard (with its sign-in state), dialog or editor of the startup or an earlier test. */
   @Before
   @After
   public void cleanPage() {
      // Closing shells instead of pressing OK makes any pending caller see a cancel before editors
      // are closed.
      ui(PewebUiIT::closeDialogs);
      ui(() -> page().closeAllEditors(false));
   }

   @SuppressWarnings("unchecked")
   @Test
   public void signInListsPanelsAndInstallsFromTheRepository() throws Exception {
      // Skips, rather than fails, when no repository server is configured.
      Assume.assumeNotNull(System.getenv("VMWB_REPOSITORY_SERVER"));
      ui(() -> PortalManager.getInstance().open());
      // Reads the static panels list by reflection, which is why get takes null. The loop keeps
      // the last SdksPanel it finds.
      Field f = ContentProvider.class.getDeclaredField("panels");
      f.setAccessible(true);
      SdksPanel sdks = null;
      for (ContentPanel p : (List<ContentPanel>) f.get(null)) {
         if (p instanceof SdksPanel) {
            sdks = (SdksPanel) p;
         }
      }
      // Effectively final copy of sdks, so the lambdas below can use it.
      SdksPanel panel = sdks;
      // the sign-in's connection check reaches the portal, self-signed certificate and all
      NetworkChecker check = new NetworkChecker();
      // The checker is a job, so join waits for its result before getConnected is read.
      check.schedule();
      check.join();
      assertTrue(check.getConnected());
      // Run asynchronously because loginOrLogout opens the modal login dialog and would block a
      // syncExec. signIn then picks up that dialog.
      Display.getDefault().asyncExec(() -> ContentProvider.loginOrLogout());
      signIn("wrong");
      // A wrong password leaves an error dialog open. It must be closed before the next sign-in.
      MessageDialog error = dialog(MessageDialog.class);
      assertEquals("Authentication Failed", ui(() -> error.getShell().getText()));
      ui(() -> error.close());
      signIn(PASSWORD);
      // the sign-in ends on the UI thread, handing the session to every panel
      waitUntil(() -> panel.getUserName() != null);
      assertEquals(USER, ContentProvider.getLoginId());
      // The panel receives the session token as its password, not the typed password.
      assertEquals(ContentProvider.getSessionToken(), sdks.getPassword());
      ui(() -> panel.handleClick(SdksPanel.LINK_LIST_SDK));
      waitUntil(() -> panel.getHtml().contains("Storage Adapter SDK"));
      assertTrue(ui(() -> panel.getHtml()), ui(() -> panel.getHtml()).contains("2 available"));
      ui(() -> panel.handleClick(SdksPanel.LINK_PREFIX + "/details?sdk-storage"));
      String details = ui(() -> panel.getHtml());
      assertTrue(details, details.contains("Sample Driver SDK") && details.contains("/install?sdk-storage"));

      // the internal web browser (Eclipse 2023-12 defaults to an external one, none here)
      InstanceScope.INSTANCE.getNode("org.eclipse.ui.browser").putInt("browser-choice", 0);
      // Counted first so the docs link can be shown to add exactly one editor, the internal
      // browser.
      int editors = ui(() -> page().getEditorReferences().length);
      ui(() -> panel.handleActionClick(SdksPanel.LINK_PREFIX + "/docs?sdk-sample"));
      assertEquals(editors + 1, (int) ui(() -> page().getEditorReferences().length));

      ui(() -> panel.handleActionClick(SdksPanel.LINK_PREFIX + "/install?sdk-storage"));
      ProvisioningWizardDialog wizard = dialog(ProvisioningWizardDialog.class);
      ProvisioningUI pui = ProvisioningUI.getDefaultUI();
      // Opening the install wizard registers the update sites of both sdk-storage and sdk-sample
      // as known repositories.
      List<URI> known = Arrays.asList(pui.getRepositoryTracker().getKnownRepositories(pui.getSession()));
      assertTrue(known.toString(), known.toString().contains("/vmwb-repository/updates/sdk-storage/")
            && known.toString().contains("/vmwb-repository/updates/sdk-sample/"));
      // the update site's feature, listed under its category, is installed
      AvailableIUsPage available = (AvailableIUsPage) ui(() -> wizard.getCurrentPage());
      Tree tree = ui(() -> available.testGetAvailableIUGroup().getTree());
      waitUntil(() -> Arrays.stream(tree.getItems()).anyMatch(i -> i.getText().equals("Storage Adapter SDK")));
      ui(() -> {
         available.testGetAvailableIUGroup().getCheckboxTreeViewer().expandAll();
         // Checks the first feature under the Storage Adapter SDK category, then fires a Selection
         // event on Next as a button press would.
         TreeItem category = Arrays.stream(tree.getItems()).filter(i -> i.getText().equals("Storage Adapter SDK")).findFirst().get();
         available.setCheckedElements(new Object[] { category.getItem(0).getData() });
         wizard.testGetButton(IDialogConstants.NEXT_ID).notifyListeners(SWT.Selection, new Event());
         return null;
      });
      // Finish is enabled only once the wizard has resolved the install plan.
      waitUntil(() -> wizard.testGetButton(IDialogConstants.FINISH_ID).isEnabled());
      ui(() -> {
         wizard.testGetButton(IDialogConstants.FINISH_ID).notifyListeners(SWT.Selection, new Event());
         return null;
      });
      // an install that succeeded asks for a restart (closed: not now)
      MessageDialog restart = dialog(MessageDialog.class);
      assertEquals("Software Updates", ui(() -> restart.getShell().getText()));
      ui(() -> restart.close());

      // Signing out clears the user name that the panel held.
      ui(() -> ContentProvider.loginOrLogout());
      assertEquals(null, sdks.getUserName());
   }

   /**
    * The active page of the active workbench window. It must be called on the UI thread.
    */
   static org.eclipse.ui.IWorkbenchPage page() {
      return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
   }
}
