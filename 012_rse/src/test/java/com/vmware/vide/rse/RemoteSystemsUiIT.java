/*
 * UI integration tests that run the plugin's wizards, views, menus and dialogs in a live workbench
 * from the JUnit thread, against the server that RseTestSupport starts. Every widget access goes
 * through ui, which runs code on the display thread with syncExec. Clicks go through asyncExec, so
 * a modal dialog they open cannot block the test, and waitUntil and find poll until the expected
 * control or state appears. noteDialogsLeftOpen records the dialogs already showing before each
 * test, so that find skips them and closeOwnDialogs closes only what the test itself opened. Each
 * test creates its own uniquely named hosts and deletes them in finally.
 */
package com.vmware.vide.rse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.rse.api.impl.RemoteProcess;
import com.vmware.vide.rse.connector.UserCredentialsConnectorService;
import com.vmware.vide.rse.model.VirtualMachineElement;
import com.vmware.vide.rse.ui.actions.LaunchLogMonitor;
import com.vmware.vide.rse.ui.dialogs.InstallCertificateDialog;
import com.vmware.vide.rse.ui.dialogs.PackageManagerDialog;
import com.vmware.vide.rse.ui.views.VNCViewerView;
import com.vmware.vide.rse.ui.wizard.ESXNewConnectionWizard;
import com.vmware.vide.rse.ui.wizard.VCNewConnectionWizard;
import com.vmware.vide.rse.ui.wizard.WindowsNewConnectionWizard;
import com.vmware.vide.rse.util.CertificateUtil;
import com.vmware.vide.rse.util.RSEHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.rse.core.PasswordPersistenceManager;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.filters.ISystemFilterReference;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.SystemChildrenContentsType;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.internal.ui.view.SystemView;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.eclipse.rse.ui.SystemMenuManager;
import org.eclipse.rse.ui.actions.SystemBaseAction;
import org.eclipse.rse.ui.view.ISystemViewElementAdapter;
import org.eclipse.rse.ui.widgets.InheritableEntryField;
import org.eclipse.rse.ui.wizards.newconnection.RSEDefaultNewConnectionWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remote systems jobs in the workbench: the connection wizards, the Remote Systems view and a
 * VM's menu and remote display, the package manager, the syslog monitor and the certificate trust
 * dialog, against the ESX stand-in and the local SSH server.
 */
public class RemoteSystemsUiIT {
   /**
    * The workbench display. Every helper here hands its widget work to this display's thread.
    */
   private static Display display;
   /** Dialogs open before the test, left by other tests: the finders skip them. */
   private static Set<Shell> leftOpen;

   @BeforeClass
   public static void setUp() throws Exception {
      RseTestSupport.startEsx();
      display = PlatformUI.getWorkbench().getDisplay();
   }

   @AfterClass
   public static void tearDown() {
      RseTestSupport.stopEsx();
   }

   /** The visible shells other than the workbench windows. */
   private static Set<Shell> dialogs() {
      // Collects every visible shell, then drops each workbench window's own shell, leaving only
      // dialogs and other secondary windows.
      Set<Shell> shells = new HashSet<Shell>();
      for (Shell s : display.getShells()) {
         if (s.isVisible()) {
            shells.add(s);
         }
      }
      for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows()) {
         shells.remove(w.getShell());
      }
      return shells;
   }

   @Before
   public void noteDialogsLeftOpen() {
      // Taken through ui because Display.getShells may only be called on the display thread.
      leftOpen = ui(() -> dialogs());
   }

   /** Closes what a failed test left open, so that it stays out of the next tests. */
   @After
   public void closeOwnDialogs() {
      ui(() -> {
         for (Shell s : dialogs()) {
            // Shells noted before the test are left alone. Disposed ones are skipped, because
            // close on a disposed shell throws.
            if (!leftOpen.contains(s) && !s.isDisposed()) {
               s.close();
            }
         }
         return null;
      });
   }

   // ---- UI helpers: the test runs off the UI thread ----

   private static <T> T ui(Callable<T> c) {
      // One-element arrays carry the result and the error out of the lambda, which can only
      // capture effectively final locals.
      Object[] result = new Object[1];
      RuntimeException[] error = new RuntimeException[1];
      // syncExec blocks this thread until the display thread has run the callable.
      display.syncExec(() -> {
         try {
            result[0] = c.call();
         } catch (Exception e) {
            // Any exception, checked or not, is wrapped and rethrown after syncExec returns, so it
            // surfaces on the test thread as the cause of the failure.
            error[0] = new RuntimeException(e);
         }
      });
      if (error[0] != null) {
         throw error[0];
      }
      @SuppressWarnings("unchecked")
      T t = (T) result[0];
      return t;
   }

   /** Waits up to 2 minutes: SSH logins and esxcli runs are slow on a loaded machine. */
   private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
      // Deadline 120000 ms from now. Each check runs on the display thread through ui and is
      // retried every 100 ms.
      for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end;) {
         if (ui(condition)) {
            return;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("timed out waiting for " + what);
   }

   /**
    * Depth-first search in child order: a matching child wins over its own descendants and its
    * later siblings, and root itself is never tested. It reads widgets, so it must run on the
    * display thread, which is why callers invoke it inside ui or waitUntil.
    */
   private static <T extends Control> T find(Composite root, Class<T> type, Predicate<T> p) {
      for (Control c : root.getChildren()) {
         if (type.isInstance(c) && p.test(type.cast(c))) {
            return type.cast(c);
         }
         if (c instanceof Composite) {
            T t = find((Composite) c, type, p);
            if (t != null) {
               return t;
            }
         }
      }
      return null;
   }

   /** Waits for a visible control in a workbench window or a dialog this test opened. */
   private static <T extends Control> T find(Class<T> type, Predicate<T> p) throws Exception {
      // The list carries the match out of the lambda. waitUntil throws on timeout, so get(0) is
      // reached only after a match has been added.
      List<T> found = new ArrayList<T>();
      waitUntil(type.getSimpleName(), () -> {
         for (Shell s : display.getShells()) {
            // Only visible controls in visible shells that were not open before the test count,
            // and p only ever sees controls of the requested type.
            T t = s.isVisible() && !leftOpen.contains(s) ? find(s, type, c -> c.isVisible() && p.test(c)) : null;
            if (t != null) {
               found.add(t);
               return true;
            }
         }
         return false;
      });
      return found.get(0);
   }

   private static Button button(String label) throws Exception {
      // The label is compared with its mnemonic ampersands removed, so a button labelled &Finish
      // matches Finish. Disabled buttons are skipped, so this also waits until the button becomes
      // enabled.
      return find(Button.class, b -> b.getText().replace("&", "").equals(label) && b.isEnabled());
   }

   /** Clicks later, so a modal dialog the click opens does not block the test. */
   private static void click(Button b) {
      display.asyncExec(() -> {
         // Radio and check buttons are set selected first, so listeners that read getSelection see
         // them chosen as after a real click. A push button is only notified.
         if ((b.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
            b.setSelection(true);
         }
         b.notifyListeners(SWT.Selection, new Event());
      });
   }

   private static void type(Text text, String value) {
      ui(() -> {
         // setText also fires the field's modify listeners, as typing would.
         text.setText(value);
         return null;
      });
   }

   // ---- jobs ----

   private static IHost runWizard(RSEDefaultNewConnectionWizard wizard, String typeId, String user) throws Exception {
      // A name unique to each call, used afterwards to find the created host in the registry.
      String name = "wizard-" + System.nanoTime();
      ui(() -> {
         wizard.setSystemType(RSECorePlugin.getTheCoreRegistry().getSystemTypeById(typeId));
         WizardDialog dialog = new WizardDialog(display.getActiveShell(), wizard);
         // With blocking off, open returns at once, so ui can return while the wizard stays open.
         dialog.setBlockOnOpen(false);
         dialog.open();
         Shell shell = dialog.getShell();
         List<Text> texts = new ArrayList<Text>();
         // The predicate adds each Text and returns false, so the search walks the whole tree and
         // texts ends up holding every Text in search order. The first two are taken as the host
         // name and connection name fields.
         find(shell, Text.class, t -> !texts.add(t));
         texts.get(0).setText(RseTestSupport.HOST);
         texts.get(1).setText(name);
         if (user != null) {
            // Fills the inner text field of the first InheritableEntryField with the user id. A
            // null user leaves the wizard's own value in place.
            find(shell, InheritableEntryField.class, f -> true).getTextField().setText(user);
         }
         // The first Text with the PASSWORD style receives the password.
         find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText(RseTestSupport.PASSWORD);
         return null;
      });
      // The click is asynchronous, so the end of the wizard is detected by the host appearing in
      // the registry under its unique name.
      click(button("Finish"));
      waitUntil("the new connection", () -> RSECorePlugin.getTheSystemRegistry().getHost(name) != null);
      return RSECorePlugin.getTheSystemRegistry().getHost(name);
   }

   /**
    * Subsystem names in the host's own order, for comparison with an exact list.
    */
   private static List<String> subsystems(IHost host) {
      List<String> names = new ArrayList<String>();
      for (ISubSystem ss : host.getSubSystems()) {
         names.add(ss.getName());
      }
      return names;
   }

   @Test
   public void connectionWizardsCreateHostsWithTheirSubsystemsAndCredentials() throws Exception {
      IHost esx = runWizard(new ESXNewConnectionWizard(), VIDERSEPlugin.SYSTEMTYPE_ESX_ID, RseTestSupport.USER);
      IHost vc = runWizard(new VCNewConnectionWizard(), VIDERSEPlugin.SYSTEMTYPE_VC_ID, RseTestSupport.USER);
      // No user is typed for the Windows wizard, and the checks below expect the user id
      // Administrator for it.
      IHost win = runWizard(new WindowsNewConnectionWizard(), "org.eclipse.rse.systemtype.windows", null);
      try {
         // The ESX host must have exactly these three subsystems in this order.
         assertEquals(Arrays.asList("Files", "Ssh Terminals", "Resources"), subsystems(esx));
         IConnectorService ssh = esx.getConnectorServices()[0];
         assertEquals(RseTestSupport.USER, ssh.getUserId());
         // The second connector service has a password, and the persistence store holds one under
         // the host's system type, host name and user, so the wizard saved the credentials.
         assertTrue(esx.getConnectorServices()[1].hasPassword(false));
         assertNotNull(PasswordPersistenceManager.getInstance().find(esx.getSystemType(), RseTestSupport.HOST, RseTestSupport.USER));
         assertEquals(Arrays.asList("Resources"), subsystems(vc));
         assertEquals(RseTestSupport.USER, vc.getConnectorServices()[0].getUserId());
         IConnectorService credentials = win.getConnectorServices()[0];
         // The Windows host uses UserCredentialsConnectorService, whose sign-on info holds the
         // password typed in the wizard.
         assertTrue(credentials instanceof UserCredentialsConnectorService);
         assertEquals("Administrator", credentials.getUserId());
         assertEquals(RseTestSupport.PASSWORD, ((UserCredentialsConnectorService) credentials).getSignonInfo().getPassword());
      } finally {
         RseTestSupport.delete(esx);
         RseTestSupport.delete(vc);
         RseTestSupport.delete(win);
      }
   }

   /**
    * Builds a context menu for a selection of element through the element's view adapter, and
    * returns only the labels of action items, dropping separators and other items. group is the
    * menu group named in the addActions call.
    */
   private static List<String> menu(Object element) {
      return ui(() -> {
         MenuManager menu = new MenuManager();
         menu.add(new Separator("group"));
         menu.add(new Separator("additions"));
         Platform.getAdapterManager().getAdapter(element, ISystemViewElementAdapter.class)
            .addActions(new SystemMenuManager(menu), new StructuredSelection(element), display.getActiveShell(), "group");
         List<String> labels = new ArrayList<String>();
         for (IContributionItem item : menu.getItems()) {
            if (item instanceof ActionContributionItem) {
               labels.add(((ActionContributionItem) item).getAction().getText());
            }
         }
         return labels;
      });
   }

   @Test
   public void remoteSystemsViewShowsTheInventoryAndAVmOpensItsRemoteDisplay() throws Exception {
      IHost host = RseTestSupport.newHost(VIDERSEPlugin.SYSTEMTYPE_ESX_ID, "view");
      try {
         ui(() -> {
            // Opens the Remote Systems view and expands the host three levels, through subsystems
            // and filters down to their elements. The tree fills in later, which the find below
            // waits for.
            SystemView view = (SystemView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(SystemView.ID);
            view.getViewer().expandToLevel(host, 3);
            return null;
         });
         // The Remote Systems tree is told apart from other trees by its first item being Local.
         Tree tree = find(Tree.class, t -> t.getItemCount() > 0 && t.getItem(0).getText().equals("Local"));
         // Flattens the labels of subsystems, filters and their elements under this host's item
         // into one list. containsAll then checks the expected labels in any order.
         List<String> labels = ui(() -> {
            List<String> l = new ArrayList<String>();
            for (TreeItem hostItem : tree.getItems()) {
               if (hostItem.getText().equals(host.getAliasName())) {
                  for (TreeItem ss : hostItem.getItems()) {
                     l.add(ss.getText());
                     for (TreeItem filter : ss.getItems()) {
                        l.add(filter.getText());
                        for (TreeItem e : filter.getItems()) {
                           l.add(e.getText());
                        }
                     }
                  }
               }
            }
            return l;
         });
         assertTrue(labels.toString(), labels.containsAll(Arrays.asList("Virtual Machines", "web01", "db01", "Datastores",
            "datastore1", "Virtual Switches", "vSwitch0", "Physical NICs", "vmnic1", "SCSI LUNs", "Storage Adapters", "vmhba1")));

         ISubSystem resources = RSEHelper.getResourcesSubSystem(host);
         // The first filter reference is read as the VM list, using the contents cached on it
         // rather than resolving the filter again.
         ISystemFilterReference vmFilter = resources.getFilterPoolReferenceManager().getSystemFilterReferences(resources)[0];
         Object[] vms = vmFilter.getContents(SystemChildrenContentsType.getInstance());
         VirtualMachineElement web = (VirtualMachineElement) vms[0];
         // Different entries are expected for web01 and db01, so the power entries depend on each
         // VM's state, while both VMs offer the two remote display entries.
         assertEquals(Arrays.asList("Power Off", "Suspend", "Reset", "Configure Remote Display", "Launch Remote Display"), menu(web));
         assertEquals(Arrays.asList("Power On", "Configure Remote Display", "Launch Remote Display"), menu(vms[1]));

         ui(() -> {
            MenuManager menu = new MenuManager();
            // This time no group is named and no separators are added. Every item is then cast to
            // SystemBaseAction.
            Platform.getAdapterManager().getAdapter(web, ISystemViewElementAdapter.class)
               .addActions(new SystemMenuManager(menu), new StructuredSelection(web), display.getActiveShell(), null);
            for (IContributionItem item : menu.getItems()) {
               SystemBaseAction action = (SystemBaseAction) ((ActionContributionItem) item).getAction();
               if (action.getText().equals("Launch Remote Display")) {
                  // The action gets its selection directly before run, because it is used here
                  // outside a selection provider.
                  action.setSelection(new StructuredSelection(web));
                  action.run();
               }
            }
            return null;
         });
         waitUntil("the remote display", () -> {
            // The display view has the id vide.rse.view.vnc and the VM name as its secondary id.
            // It counts as done once its display is active and reports web01 as the desktop name.
            IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
               .findViewReference("vide.rse.view.vnc", "web01").getView(false);
            return view != null && ((VNCViewerView) view).getSWTRemoteDisplay().isActive()
                     && "web01".equals(((VNCViewerView) view).getSWTRemoteDisplay().getDesktopName());
         });
      } finally {
         RseTestSupport.delete(host);
      }
   }

   @Test
   public void hostMenuListsEachActionOnce() throws Exception {
      IHost host = RseTestSupport.newHost(VIDERSEPlugin.SYSTEMTYPE_ESX_ID, "menu");
      try {
         List<String> labels = ui(() -> {
            SystemView view = (SystemView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(SystemView.ID);
            // Selects the host and sends SWT.Show, so the view's menu listeners fill the menu as
            // for a right click. Hide is sent afterwards so they can tidy up.
            view.getViewer().setSelection(new StructuredSelection(host), true);
            Menu menu = view.getViewer().getControl().getMenu();
            menu.notifyListeners(SWT.Show, new Event());
            List<String> l = new ArrayList<String>();
            for (MenuItem i : menu.getItems()) {
               l.add(i.getText());
            }
            menu.notifyListeners(SWT.Hide, new Event());
            return l;
         });
         for (String action : Arrays.asList("Package Manager...", "Syslog Monitor", "SSH Configuration...")) {
            // Each of these host actions must appear exactly once in the filled menu.
            assertEquals(labels.toString(), 1, labels.stream().filter(action::equals).count());
         }
      } finally {
         RseTestSupport.delete(host);
      }
   }

   private static void writeVib(File file, String name, String version, boolean live) throws Exception {
      // Writes name, version, vendor and live-install as key=value lines. The file is then made
      // readable by every user, so the process serving the host can read it too.
      Files.write(file.toPath(), ("name=" + name + "\nversion=" + version + "\nvendor=ACME\nlive-install=" + live + "\n")
         .getBytes(StandardCharsets.UTF_8));
      file.setReadable(true, false);
   }

   private static String esxcli(IHost host, String command) throws Exception {
      // Makes sure the host's file subsystem is connected before the remote command runs.
      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
      if (!fss.isConnected()) {
         fss.connect(new NullProgressMonitor(), false);
      }
      RemoteProcess process = new RemoteProcess(host, "esxcli " + command);
      // The stream is fetched before run and read after it to end of stream, giving the command's
      // whole output.
      java.io.InputStream in = process.getInputStream();
      process.run();
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
   }

   private static TreeItem item(Tree tree, String text) throws Exception {
      TreeItem[] found = new TreeItem[1];
      waitUntil(text, () -> {
         for (TreeItem i : tree.getItems()) {
            // Matches by prefix, so a label that goes on with a version still matches. The first
            // top-level item that matches wins.
            if (i.getText().startsWith(text)) {
               found[0] = i;
               return true;
            }
         }
         return false;
      });
      return found[0];
   }

   private static void select(Tree tree, TreeItem item) {
      ui(() -> {
         tree.setSelection(item);
         // A programmatic setSelection sends no Selection event, so the listeners are notified by
         // hand.
         tree.notifyListeners(SWT.Selection, new Event());
         return null;
      });
   }

   /**
    * Steps through the rest of a wizard: two Next pages, then Install, or Uninstall when result
    * starts with Removal. It then waits for a Text showing result before clicking Finish.
    */
   private static void finishInstall(String result) throws Exception {
      click(button("Next >"));
      click(button("Next >"));
      click(button(result.startsWith("Removal") ? "Uninstall" : "Install"));
      find(Text.class, t -> t.getText().contains(result));
      click(button("Finish"));
   }

   @Test
   public void packageManagerInstallsFromAFileAndADepotAndRemoves() throws Exception {
      IHost host = RseTestSupport.newHost(VIDERSEPlugin.SYSTEMTYPE_ESX_ID, "packages");
      // A per-run id below 1000000 keeps package names apart between runs, and the finally block
      // removes both packages by it.
      String id = Long.toString(System.nanoTime() % 1000000);
      File dir = Files.createTempDirectory("vibs").toFile();
      // The directory is made readable and enterable by every user, so its files can be read by
      // another account.
      dir.setReadable(true, false);
      dir.setExecutable(true, false);
      File vib = new File(dir, "tool-" + id + ".vib");
      writeVib(vib, "tool-" + id, "1.0-" + id, false);
      File depot = new File(dir, "depot.zip");
      // The depot is a zip holding one vib entry in the same key=value form as writeVib, with
      // live-install set to true.
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(depot))) {
         zip.putNextEntry(new ZipEntry("drv-" + id + ".vib"));
         zip.write(("name=drv-" + id + "\nversion=2.0-" + id + "\nvendor=ACME\nlive-install=true\n").getBytes(StandardCharsets.UTF_8));
      }
      depot.setReadable(true, false);
      try {
         ui(() -> {
            PackageManagerDialog dialog = new PackageManagerDialog(display.getActiveShell(), host);
            dialog.setBlockOnOpen(false);
            dialog.open();
            return null;
         });
         // a VIB from a local file, uploaded to the host
         click(button("Add..."));
         click(button("Install VIB package from local file system or URL"));
         click(button("Next >"));
         // The location combo is found by the title of its shell, Install Wizard.
         Combo location = find(Combo.class, c -> c.getShell().getText().equals("Install Wizard"));
         ui(() -> {
            location.setText(vib.getPath());
            // Selection is sent by hand after setText, as a user's choice would send it.
            location.notifyListeners(SWT.Selection, new Event());
            return null;
         });
         finishInstall("VIBs Installed: ACME_bootbank_tool-" + id);
         Tree packages = find(Tree.class, t -> t.getShell().getText().equals("Package Manager"));
         // Waits for the installed package in the manager tree as name:version, for example
         // tool-123456:1.0-123456 for id 123456.
         item(packages, "tool-" + id + ":1.0-" + id);

         // a VIB from a depot on the host
         click(button("Add..."));
         click(button("Install VIB package from a depot or off-line bundle"));
         click(button("Next >"));
         // Here the wizard's empty combo is taken as the depot field. DefaultSelection, the event
         // for pressing Enter, makes the wizard act on the typed path.
         Combo depotField = find(Combo.class, c -> c.getShell().getText().equals("Install Wizard") && c.getText().isEmpty());
         ui(() -> {
            depotField.setText(depot.getPath());
            depotField.notifyListeners(SWT.DefaultSelection, new Event());
            return null;
         });
         // Waits until the wizard's package tree is filled, with drv- as its first entry.
         Tree available = find(Tree.class, t -> t.getShell().getText().equals("Install Wizard") && t.getItemCount() > 0
                                                && t.getItem(0).getText().startsWith("drv-"));
         select(available, item(available, "drv-" + id));
         finishInstall("VIBs Installed: ACME_bootbank_drv-" + id);
         item(packages, "drv-" + id);

         // removing the first one
         select(packages, item(packages, "tool-" + id));
         click(button("Remove..."));
         click(button("Next >"));
         click(button("Uninstall"));
         find(Text.class, t -> t.getText().contains("VIBs Removed: ACME_bootbank_tool-" + id));
         click(button("Finish"));

         // the host asks to be rebooted, as the installs and the removal said
         click(button("Close"));
         find(Label.class, l -> l.getText().startsWith("System needs to be rebooted"));
         // No declines the reboot, so the host stays up for the esxcli check below.
         click(button("No"));
         String list = esxcli(host, "software vib list");
         // The package list is read straight from the host over SSH, independent of what the
         // dialog shows.
         assertTrue(list, list.contains("drv-" + id) && !list.contains("tool-" + id));
      } finally {
         // the stand-in's VIBs stay between runs: leave none of this test's behind
         esxcli(host, "software vib remove -n drv-" + id);
         esxcli(host, "software vib remove -n tool-" + id);
         RseTestSupport.delete(host);
      }
   }

   @Test
   public void syslogMonitorShowsTheLogAndMarksIt() throws Exception {
      IHost host = RseTestSupport.newHost(VIDERSEPlugin.SYSTEMTYPE_ESX_ID, "syslog");
      // A unique mark, so the log check cannot match text left by an earlier run.
      String mark = "mark-" + System.nanoTime();
      try {
         IViewPart view = ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            // Drives the action the way the workbench would: it gets the active part and the host
            // selection before run.
            LaunchLogMonitor action = new LaunchLogMonitor();
            action.setActivePart(null, page.getActivePart());
            action.selectionChanged(null, new StructuredSelection(host));
            action.run(null);
            // The log view is looked up by its view id with the host alias as secondary id.
            return page.findViewReference("vide.rse.view.log", host.getAliasName()).getView(false);
         });
         // Waits for log text containing vmkernel, showing that log lines have started to arrive.
         StyledText log = find(StyledText.class, t -> t.getText().contains("vmkernel"));
         // Finds the Mark Log action on the view's toolbar by its text.
         ActionContributionItem markLog = ui(() -> {
            for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
               if (item instanceof ActionContributionItem && "Mark Log".equals(((ActionContributionItem) item).getAction().getText())) {
                  return (ActionContributionItem) item;
               }
            }
            return null;
         });
         waitUntil("Mark Log enabled", () -> markLog.getAction().isEnabled());
         // Run asynchronously, because the action opens a modal dialog that would block syncExec.
         display.asyncExec(() -> markLog.getAction().run());
         // The mark dialog's empty text field, told apart from the log by belonging to a different
         // shell.
         type(find(Text.class, t -> t.getText().isEmpty() && t.getShell() != log.getShell()), "run " + mark);
         click(button("OK"));
         // The typed text appears in the log after the prefix mark: .
         waitUntil("the mark in the log", () -> log.getText().contains("mark: run " + mark));
      } finally {
         // the view's log collector would report the deleted host in an error dialog
         ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            IViewReference ref = page.findViewReference("vide.rse.view.log", host.getAliasName());
            if (ref != null) {
               page.hideView(ref);
            }
            return null;
         });
         // Threads are matched by the suffix of their class name, so this waits until no
         // LogCollector thread is left before the host is deleted.
         waitUntil("the log collector to stop", () -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t.getClass().getName().endsWith("SyslogMonitorView$LogCollector")));
         RseTestSupport.delete(host);
      }
   }

   @Test
   public void certificateTrustDialogInstallsTheStandInsCertificate() throws Exception {
      // startServer replaces RseTestSupport.esxPort with the new server's port. That port is read
      // into hostPort and the main port is put back, so other tests still reach the main server.
      int main = RseTestSupport.esxPort;
      Process other = RseTestSupport.startServer(Files.createTempDirectory("esx").toFile());
      String hostPort = "localhost:" + RseTestSupport.esxPort;
      RseTestSupport.esxPort = main;
      try {
         // checkCertificate runs off the test thread, so the test can answer the dialog it shows.
         // Checked exceptions are wrapped because supplyAsync accepts only a Supplier.
         CompletableFuture<Boolean> trusted = CompletableFuture.supplyAsync(() -> {
            try {
               return InstallCertificateDialog.checkCertificate(null, true, hostPort);
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         });
         // The dialog is recognised by a Text showing the host:port.
         find(Text.class, t -> t.getText().equals(hostPort));
         click(button("Install Certificate"));
         assertTrue(trusted.get(30, TimeUnit.SECONDS));
         CertificateUtil store = new CertificateUtil(VIDERSEPlugin.getWorkbenchTrustStoreFile(),
                                                     VIDERSEPlugin.RSE_WORKSPACE_TRUST_STORE_PASSPHRASE);
         // The workbench trust store must now list the certificate for hostPort as trusted.
         assertTrue(store.getCertificateInfo(hostPort).get(0).IS_TRUSTED);
         // With the certificate stored, a second check with false as the second argument must also
         // return true.
         assertTrue(InstallCertificateDialog.checkCertificate(null, false, hostPort));
      } finally {
         // Stops only the extra server, and the main one keeps running for the other tests.
         other.destroy();
      }
   }
}
