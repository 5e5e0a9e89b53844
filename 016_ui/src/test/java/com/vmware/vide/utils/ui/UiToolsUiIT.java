/*
 * Runs in the workbench and drives the UI bundle through its entry points: a parameterised command
 * that sends a usage beacon to a socket opened by the test, the root preference page in a
 * non-blocking dialog, a support bundle zipped by a job from the registry's contributions, and a
 * workflow file loaded by WorkFlowManager. UI work goes through Display.syncExec, so it runs on
 * the UI thread while the test thread waits for it.
 */
package com.vmware.vide.utils.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vide.logging.supportbundle.FileBundleContribution;
import com.vmware.vide.logging.supportbundle.ISupportBundleContribution;
import com.vmware.vide.logging.supportbundle.StringBundleContribution;
import com.vmware.vide.logging.supportbundle.SupportBundleRegistry;
import com.vmware.vide.utils.ui.preferences.PreferencesHome;
import com.vmware.vide.utils.ui.supportbundle.SupportBundleCreationJob;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

/** The UI utilities inside the workbench: beacon command, preference page, support bundle. */
public class UiToolsUiIT {

   private static final String COMMAND = "com.vmware.vide.utils.ui.commands.httplogger";
   /**
    * The parameter id is the command id with .parameter appended.
    */
   private static final String PARAMETER = COMMAND + ".parameter";

   @Test
   public void logActivityCommandSendsBeacon() throws Exception {
      String host = System.getProperty("com.vmware.vide.beacon.host", "");
      if (!host.matches("localhost:[0-9]+")) {
         fail("start the product with -Dcom.vmware.vide.beacon.host=localhost:PORT (VMWB_VMARGS)");
      }
      // substring(10) skips the ten characters of localhost:, so localhost:8089 gives 8089; the
      // socket listens only on the loopback address, with a backlog of 5.
      try (ServerSocket server = new ServerSocket(Integer.parseInt(host.substring(10)), 5, InetAddress.getLoopbackAddress())) {
         // With this timeout, accept below throws SocketTimeoutException after 20 seconds instead
         // of blocking the test forever.
         server.setSoTimeout(20000);
         Map<String, String> values = new HashMap<>();
         values.put("activity", "uicommand");
         values.put("programId", "dashboard");
         values.put("subProgramId", "panel");
         values.put("proxyIp", "10.0.0.1");
         values.put("beaconCheckMilliseconds", "0");
         Command command = PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(COMMAND);
         // generateCommand takes a map from parameter id to value, so the whole values map becomes
         // the value of the one parameter.
         ParameterizedCommand pc = ParameterizedCommand.generateCommand(command,
               Collections.singletonMap(PARAMETER, values));
         // The command runs on the UI thread; the Runnable cannot throw checked exceptions, so
         // they are wrapped.
         Display.getDefault().syncExec(() -> {
            try {
               PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(pc, null);
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         });
         try (Socket s = server.accept()) {
            // Only the request line is read; the headers are left unread.
            String request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            OutputStream out = s.getOutputStream();
            // An empty 200 reply with Connection: close ends the exchange for the sender.
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
            // The whole request line is decoded so that the fields can be matched as plain text.
            String query = URLDecoder.decode(request, StandardCharsets.UTF_8);
            assertTrue(query, query.startsWith("GET /workbench/uicommand.php?productId="));
            assertTrue(query, query.contains("&programId=dashboard&subId=panel&proxyIp=10.0.0.1&version="));
            assertTrue(query, query.contains("&cnt=1"));
         }
      }
   }

   @Test
   public void rootPreferencePageOpens() {
      Display.getDefault().syncExec(() -> {
         PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
               "com.vmware.vide.utils.ui.preferences.PreferencesHome", null, null);
         assertNotNull(dialog);
         dialog.setBlockOnOpen(false);
         // With blocking off, open returns at once, so the checks run while the dialog is shown,
         // and finally closes it even when one of them fails.
         dialog.open();
         try {
            assertTrue(dialog.getSelectedPage() instanceof PreferencesHome);
            assertEquals("Preferences for plug-ins contributed by VMware",
                  ((PreferencesHome) dialog.getSelectedPage()).getDescription());
            // The page must also be registered in the workbench preference manager under its id.
            assertNotNull(PlatformUI.getWorkbench().getPreferenceManager()
                  .find("com.vmware.vide.utils.ui.preferences.PreferencesHome"));
         } finally {
            dialog.close();
         }
      });
   }

   @Test
   public void supportBundleHoldsEveryContribution() throws Exception {
      File dir = Files.createTempDirectory("bundle").toFile();
      File notes = new File(dir, "notes.txt");
      Files.writeString(notes.toPath(), "notes");
      SupportBundleRegistry registry = SupportBundleRegistry.getInstance();
      // The file is added under the name extra/notes.txt, which becomes its path inside the zip.
      FileBundleContribution file = new FileBundleContribution(notes, "extra/notes.txt");
      StringBundleContribution text = new StringBundleContribution("details.txt", "details", "it broke");
      registry.addBundleContribution(file);
      registry.addBundleContribution(text);
      try {
         // The list holds these two contributions plus those registered elsewhere, such as the
         // log, environment and system property entries checked below.
         List<ISupportBundleContribution> all = registry.getAllBundleContributions();
         List<String> names = new ArrayList<>();
         for (ISupportBundleContribution c : all) {
            names.add(c.getName());
         }
         for (String expected : new String[] { "extra/notes.txt", "details.txt",
               "eclipse-installation-details.txt", "logs/eclipse.log", "system-env.txt",
               "system-properties.txt", "linux/proc/version" }) {
            assertTrue(expected + " in " + names, names.contains(expected));
         }
         File zip = new File(dir, "bundle.zip");
         // The marker starts out non-null, so assertNull passes only if the callback ran and set a
         // null message; a job that never reports leaves the marker and fails the test.
         String[] error = { "not called" };
         SupportBundleCreationJob job = new SupportBundleCreationJob("bundle", zip, all,
               (path, message, e) -> error[0] = message);
         job.schedule();
         // join waits until the job has finished, so the zip is complete before it is opened.
         job.join();
         assertNull(error[0]);
         try (ZipFile z = new ZipFile(zip)) {
            // The entry holds the text given as the contribution's last argument.
            assertEquals("it broke", new String(z.getInputStream(z.getEntry("details.txt")).readAllBytes()));
            assertEquals("notes", new String(z.getInputStream(z.getEntry("extra/notes.txt")).readAllBytes()));
            assertTrue(new String(z.getInputStream(z.getEntry("eclipse-installation-details.txt")).readAllBytes())
                  .contains("java.version"));
            assertTrue(new String(z.getInputStream(z.getEntry("system-properties.txt")).readAllBytes())
                  .contains("osgi.framework"));
            assertNotNull(z.getEntry("system-env.txt"));
            assertNotNull(z.getEntry("linux/proc/version"));
         }
      } finally {
         // Removing both contributions in finally leaves the shared registry as it was for other
         // tests.
         registry.removeBundleContribution(file);
         registry.removeBundleContribution(text);
      }
   }

   @Test
   public void workflowWithLeadingCommentLoadsItsStates() throws Exception {
      File file = Files.createTempFile("flow", ".xml").toFile();
      // The comment comes before the root element, so loading must get past it to reach workflow.
      Files.writeString(file.toPath(), "<!-- wizard pages -->\n<workflow><state><id>a</id><class>x.A</class></state>"
            + "<flow><state id=\"a\"/></flow></workflow>");
      WorkFlowManager manager = new WorkFlowManager();
      manager.loadPages(file.toURI().toString());
      // One state in the file gives exactly one loaded state.
      assertEquals(1, manager.states.size());
   }
}
