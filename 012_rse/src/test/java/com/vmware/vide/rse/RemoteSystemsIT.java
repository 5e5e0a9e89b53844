/*
 * Integration tests that drive the plugin's remote-systems code without a workbench, using one
 * ESX-type host created in setUp against the server that RseTestSupport starts. Helpers resolve a
 * resources filter by its type, cache the result on the filter reference and look VMs up by label.
 * The tests cover inventory listings, power tasks and their change events, SSH targets of two
 * types, a terminal, the error messages for bad names and passwords, and the news feed reader
 * against a local HTTP server. Popups from the SSH connector manager are suppressed for the whole
 * run and switched back on in tearDown.
 */
package com.vmware.vide.rse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vide.rse.api.impl.TargetManager;
import com.vmware.vide.rse.connector.vIDESshConnectorServiceManager;
import com.vmware.vide.rse.exception.HostNotFoundException;
import com.vmware.vide.rse.model.DataStoreElement;
import com.vmware.vide.rse.model.PNicElement;
import com.vmware.vide.rse.model.VSwitchElement;
import com.vmware.vide.rse.model.VirtualMachineElement;
import com.vmware.vide.rse.subsystems.ResourcesSubSystem;
import com.vmware.vide.rse.util.RSEHelper;
import com.vmware.vide.rse.util.RSEUtils;
import com.vmware.vide.rse.util.RSSContentProvider;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetFile;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vim25.VirtualMachinePowerState;

import java.io.File;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.events.ISystemResourceChangeListener;
import org.eclipse.rse.core.filters.ISystemFilterReference;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.SystemChildrenContentsType;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.services.terminals.ITerminalShell;
import org.eclipse.rse.subsystems.terminals.core.TerminalServiceSubSystem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remote systems jobs without a workbench, against the ESX stand-in and the local SSH server.
 */
public class RemoteSystemsIT {
   private static IHost esx;

   @BeforeClass
   public static void setUp() throws Exception {
      RseTestSupport.startEsx();
      // Stops the SSH connector manager from showing popups, which would hold up a run that has no
      // user. tearDown turns this off again.
      vIDESshConnectorServiceManager.getInstance().setSuppressPopups(true);
      // One host shared by every test here. It is created after the server is up and deleted in
      // tearDown before the server stops.
      esx = RseTestSupport.newHost(VIDERSEPlugin.SYSTEMTYPE_ESX_ID, "esx");
   }

   @AfterClass
   public static void tearDown() {
      RseTestSupport.delete(esx);
      vIDESshConnectorServiceManager.getInstance().setSuppressPopups(false);
      RseTestSupport.stopEsx();
   }

   /** Resolves the resources filter of that type and caches the result, as the Remote Systems view does. */
   private static Object[] list(String filterType) throws Exception {
      ResourcesSubSystem rss = RSEHelper.getResourcesSubSystem(esx);
      for (ISystemFilterReference ref : rss.getFilterPoolReferenceManager().getSystemFilterReferences(rss)) {
         if (ref.getReferencedFilter().getType().equals(filterType)) {
            // The filter type itself is passed as the filter string to resolve.
            Object[] contents = rss.resolveFilterString(filterType, new NullProgressMonitor());
            // Stores the result on the reference the way the view does, so later getContents calls
            // on this reference return these same element objects.
            ref.setContents(SystemChildrenContentsType.getInstance(), contents);
            return contents;
         }
      }
      // Reached only when the subsystem has no filter of that type, which fails the calling test.
      throw new AssertionError("no filter " + filterType);
   }

   /**
    * Labels come from toString and keep the elements' order, so they can be compared with
    * assertArrayEquals.
    */
   private static String[] names(Object[] elements) {
      String[] names = new String[elements.length];
      for (int i = 0; i < elements.length; i++) {
         names[i] = elements[i].toString();
      }
      return names;
   }

   private static VirtualMachineElement vm(String name) throws Exception {
      // The VM filter is resolved afresh on each call, so the returned element comes from a
      // current listing. The first element whose label equals name wins.
      for (Object o : list(RSEResources.VMList_FilterType)) {
         if (o.toString().equals(name)) {
            return (VirtualMachineElement) o;
         }
      }
      throw new AssertionError("no VM " + name);
   }

   @Test
   public void inventoryListsTheHostAndFollowsPowerChanges() throws Exception {
      Object[] vms = list(RSEResources.VMList_FilterType);
      assertArrayEquals(new String[] { "web01", "db01", "test-vm" }, names(vms));
      // Each remaining filter is checked either on its first element or on all labels in the order
      // the server returns them.
      assertEquals("mpx.vmhba1:C0:T0:L0", ((com.vmware.vide.rse.model.LunElement) list(RSEResources.LUNList_FilterType)[0]).getCanonicalName());
      assertArrayEquals(new String[] { "vmhba0", "vmhba1" }, names(list(RSEResources.HBAList_FilterType)));
      assertEquals("VMFS", ((DataStoreElement) list(RSEResources.DSList_FilterType)[0]).getType());
      VSwitchElement vswitch = (VSwitchElement) list(RSEResources.VSwitchList_FilterType)[0];
      assertArrayEquals(new String[] { "VM Network", "Management Network" }, names(vswitch.getPortGroup()));
      assertEquals("1000 Mbps", ((PNicElement) list(RSEResources.PNicList_FilterType)[0]).getSpeed());

      // the polling job of the SDK service reports a power change of a listed VM
      VirtualMachineElement db = (VirtualMachineElement) vms[1];
      // Picks the power task opposite to db01's current state, so the test passes whichever state
      // an earlier run left it in. For example, if db01 is poweredOn, POWER_OFF runs and
      // poweredOff is expected at the end.
      boolean on = db.getPowerState() == VirtualMachinePowerState.poweredOn;
      List<Object> changed = Collections.synchronizedList(new ArrayList<Object>());
      // Records the source of every resource change event. The list is synchronized because the
      // polling job adds to it from its own thread while the test reads it.
      ISystemResourceChangeListener listener = e -> changed.add(e.getSource());
      RSECorePlugin.getTheSystemRegistry().addSystemResourceChangeListener(listener);
      try {
         // waitForTask yields the task's result string, and success is required before the wait
         // for the event starts.
         assertEquals("success", RSEHelper.waitForTask(db.getTask(on ? VirtualMachineElement.POWER_OFF : VirtualMachineElement.POWER_ON)));
         // Polls up to 100 times at 100 ms each, about 10 seconds, for an event whose source
         // equals db.
         for (int i = 0; i < 100 && !changed.contains(db); i++) {
            Thread.sleep(100);
         }
      } finally {
         // Removed in finally, so a failed wait leaves no listener behind on the shared registry.
         RSECorePlugin.getTheSystemRegistry().removeSystemResourceChangeListener(listener);
      }
      assertTrue(changed.contains(db));
      // db is the element listed before the change, so its own power state must already show the
      // new value.
      assertEquals(on ? VirtualMachinePowerState.poweredOff : VirtualMachinePowerState.poweredOn, db.getPowerState());
   }

   @Test
   public void powerOperationsFollowTheVmState() throws Exception {
      VirtualMachineElement vm = vm("test-vm");
      // Brings test-vm to poweredOn first, so the following sequence starts from a known state
      // even though this test leaves the VM suspended.
      if (vm.getPowerState() != VirtualMachinePowerState.poweredOn) {
         assertEquals("success", RSEHelper.waitForTask(vm.getTask(VirtualMachineElement.POWER_ON)));
      }
      // Powering on a VM that is already running must end with the result error.
      assertEquals("error", RSEHelper.waitForTask(vm.getTask(VirtualMachineElement.POWER_ON)));
      assertEquals("success", RSEHelper.waitForTask(vm.getTask(VirtualMachineElement.POWER_RESET)));
      assertEquals("success", RSEHelper.waitForTask(vm.getTask(VirtualMachineElement.POWER_SUSPEND)));
      // The VM is looked up again so its state comes from a fresh listing rather than the element
      // held above.
      assertEquals(VirtualMachinePowerState.suspended, vm("test-vm").getPowerState());
      // A reset of a suspended VM is expected to end in error.
      assertEquals("error", RSEHelper.waitForTask(vm.getTask(VirtualMachineElement.POWER_RESET)));
   }

   @Test
   public void targetRunsACommandAndCopiesFilesOverSsh() throws Exception {
      // an ESX target goes through the vIDE file service (ls, stat, scp), a Linux one through SFTP
      for (String type : new String[] { ITargetManager.TARGET_TYPE_ESX, ITargetManager.TARGET_TYPE_LINUX }) {
         ITargetManager manager = VIDERSEPlugin.getTheTargetManager();
         // The nanoTime suffix gives each pass its own target name, and the target is removed in
         // finally.
         ITarget target = manager.createTarget(type, "target-" + System.nanoTime(), RseTestSupport.HOST);
         try {
            target.setUserId(RseTestSupport.USER);
            target.setPassword(RseTestSupport.PASSWORD, false);
            target.connect(null);
            List<String> out = Collections.synchronizedList(new ArrayList<String>());
            // The exit code must be 0. $((6*7)) is expanded by the remote shell, so hello-42 shows
            // that a shell evaluated the command. Output lines reach the listener separately from
            // the return, hence the poll below.
            assertEquals(0, target.executeCommand("echo hello-$((6*7))", e -> out.addAll(Arrays.asList(e.getOutputLines())), null));
            // At most 50 polls of 100 ms, about 5 seconds.
            for (int i = 0; i < 50 && !out.contains("hello-42"); i++) {
               Thread.sleep(100);
            }
            assertTrue(out.toString(), out.contains("hello-42"));

            File local = File.createTempFile("target", ".txt");
            Files.write(local.toPath(), "copied over ssh\n".getBytes(StandardCharsets.UTF_8));
            // A unique remote path under /tmp, deleted again at the end of the pass.
            String remote = "/tmp/vmwb-rse-" + System.nanoTime() + ".txt";
            target.uploadFile(local, remote, null);
            ITargetFile file = target.getTargetFile(remote, null);
            assertTrue(file.exists() && file.isFile());
            // The remote size must equal the local byte count, 16 for this text.
            assertEquals(local.length(), file.length());
            // Reads only the first 6 bytes, which spell the word copied.
            assertEquals("copied", new String(target.readRemoteFile(remote, 6, null), StandardCharsets.UTF_8));
            File back = File.createTempFile("back", ".txt");
            target.downloadFile(remote, back, null);
            // A full round trip: the downloaded copy must match the uploaded text byte for byte.
            assertEquals("copied over ssh\n", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
            file.delete(null);
            // After delete, a fresh lookup of the same path must report that the file does not
            // exist.
            assertFalse(target.getTargetFile(remote, null).exists());
         } finally {
            manager.removeTarget(target);
         }
      }
   }

   @Test
   public void terminalSubsystemRunsACommand() throws Exception {
      // Uses the first terminal subsystem of the shared host, and fails if the host has none.
      for (ISubSystem ss : esx.getSubSystems()) {
         if (ss instanceof TerminalServiceSubSystem) {
            ss.connect(new NullProgressMonitor(), false);
            ITerminalShell shell = ((TerminalServiceSubSystem) ss).getTerminalService()
               .launchTerminal(null, "UTF-8", null, null, "echo terminal-$((2+3))", new NullProgressMonitor());
            // readAllBytes returns only at end of stream. The exact match below allows one
            // trailing newline and nothing else.
            String out = new String(shell.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Waits up to 10000 ms for the shell to end before its exit value is read.
            assertTrue(shell.waitFor(10000));
            assertEquals("terminal-5\n", out);
            assertEquals(0, shell.exitValue());
            return;
         }
      }
      fail("no terminal subsystem");
   }

   @Test
   public void mistakesGiveTheMessagesOfTheCode() throws Exception {
      try {
         // The lookup must throw HostNotFoundException, and its message must match this text
         // exactly.
         RSEUtils.getHostByName("no-such-host.invalid");
         fail();
      } catch (HostNotFoundException e) {
         assertEquals("Could not find vCenter Orchestrator host : no-such-host.invalid", e.getMessage());
      }
      // wrong is an ordinary test host whose password is replaced below. unknown is registered
      // directly with an address under the reserved .invalid domain, which never resolves.
      IHost wrong = RseTestSupport.newHost(VIDERSEPlugin.SYSTEMTYPE_ESX_ID, "wrong-password");
      IHost unknown = RSECorePlugin.getTheSystemRegistry().createHost(
         RSECorePlugin.getTheCoreRegistry().getSystemTypeById(VIDERSEPlugin.SYSTEMTYPE_ESX_ID), "unknown-" + System.nanoTime(),
         "no-such-host.invalid", "");
      try {
         // A bad password on the first connector service must make the login in getServiceInstance
         // fail. The check is on the message RSEHelper.getErrorMessage builds from the exception.
         wrong.getConnectorServices()[0].setPassword(RseTestSupport.USER, "not-the-password", false, true);
         try {
            RSEHelper.getServiceInstance(wrong);
            fail();
         } catch (Exception e) {
            assertEquals("Cannot log in to " + RseTestSupport.HOST + ": incorrect user name or password", RSEHelper.getErrorMessage(e));
         }
         // Valid credentials are set, so name resolution is the only reason left for connect to
         // fail.
         unknown.getConnectorServices()[0].setPassword(RseTestSupport.USER, RseTestSupport.PASSWORD, false, true);
         try {
            ((TargetManager) VIDERSEPlugin.getTheTargetManager()).findTarget(unknown.getAliasName()).connect(null);
            fail();
         } catch (Exception e) {
            assertEquals("Unknown host: no-such-host.invalid", RSEHelper.getErrorMessage(e));
         }
      } finally {
         // Both hosts are deleted even when an assertion fails, so they do not linger in the
         // registry for later tests.
         RseTestSupport.delete(wrong);
         RseTestSupport.delete(unknown);
      }
   }

   @Test
   public void newsFeedIsReadFromTheConfiguredAddress() throws Exception {
      // Port 0 lets the system choose a free port, which is read back when the config file is
      // written.
      HttpServer feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      byte[] rss = ("<rss><channel><title>News</title><item><title>Stand-in release</title><link>http://localhost/a</link></item>"
                    + "<item><title>Second</title><link>http://localhost/b</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
      // Serves the fixed feed with its exact length. Other paths get HttpServer's default 404.
      feed.createContext("/news.xml", x -> {
         x.sendResponseHeaders(200, rss.length);
         x.getResponseBody().write(rss);
         x.close();
      });
      feed.start();
      // The provider reads its feed address from this path under the installation directory.
      // mkdirs covers an installation that lacks the folders.
      File config = new File(Platform.getInstallLocation().getURL().getPath(), "opt/vmware/vide/welcome/rss_config.xml");
      config.getParentFile().mkdirs();
      // the product ships its own setting (the portal stand-in's feed): put back after the test
      byte[] shipped = config.exists() ? Files.readAllBytes(config.toPath()) : null;
      // Points the provider at the local server just started.
      Files.write(config.toPath(), ("<config><rss><address>http://localhost:" + feed.getAddress().getPort()
                                     + "/news.xml</address></rss></config>").getBytes(StandardCharsets.UTF_8));
      RSSContentProvider provider = new RSSContentProvider();
      try {
         CountDownLatch fetched = new CountDownLatch(1);
         // The observer given to init counts the latch down when the provider reports back. The
         // test allows it 30 seconds.
         provider.init((o, arg) -> fetched.countDown());
         assertTrue(fetched.await(30, TimeUnit.SECONDS));
         StringWriter html = new StringWriter();
         // As the expected anchor shows, each href is the given prefix followed by the item's
         // link, and the link text is the item title.
         provider.createContent("vide:rss/", html);
         assertTrue(html.toString(), html.toString().contains("<a class=\"topicList\" href=\"vide:rss/http://localhost/a\">Stand-in release</a>"));
         // Both items of the feed are kept, not just the first one.
         assertEquals(2, provider.getRSSItems().size());
      } finally {
         provider.dispose();
         if (shipped != null) {
            Files.write(config.toPath(), shipped);
         } else {
            config.delete();
         }
         // Stopping with delay 0 closes the server at once, after the provider is disposed and the
         // config is restored.
         feed.stop(0);
      }
   }
}
