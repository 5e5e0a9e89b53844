package com.vmware.vide.rse;

import com.vmware.vide.rse.connector.ResourcesConnectorService;
import com.vmware.vide.rse.util.CertificateUtil;
import com.vmware.vide.rse.util.CertificateUtil.CertificateInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;

/**
 * Test setup: the ESX stand-in (stubs/esx.jar of the product) started on free ports for the SSH
 * test account (VMWB_TEST_SSH_USER / VMWB_TEST_SSH_PASSWORD on VMWB_TEST_SSH_HOST, see
 * .ci/setup-sshd.sh), its certificate trusted in the workspace, and connections to it.
 */
public class RseTestSupport {
   public static final String HOST = env("VMWB_TEST_SSH_HOST", "localhost");
   public static final String USER = env("VMWB_TEST_SSH_USER", "vmwbtest");
   public static final String PASSWORD = env("VMWB_TEST_SSH_PASSWORD", "vmwb-test-pw1");
   public static int esxPort;
   public static int vncPort;
   private static Process server;

   private static String env(String name, String fallback) {
      String value = System.getenv(name);
      return value == null || value.isEmpty() ? fallback : value;
   }

   /** Starts the stand-in and trusts its certificate; connections made afterwards use its port. */
   public static void startEsx() throws Exception {
      try (ServerSocket s = new ServerSocket(0)) {
         vncPort = s.getLocalPort();
      }
      server = startServer(null, "--vnc-port", Integer.toString(vncPort));
      System.setProperty(ResourcesConnectorService.SDK_PORT_PROPERTY, Integer.toString(esxPort));
      CertificateUtil certs = VIDERSEPlugin.getDefault().createCertificateUtil();
      for (CertificateInfo info : certs.getCertificateInfo("localhost:" + esxPort)) {
         if (!info.IS_TRUSTED) {
            certs.addCertificateToKeyStore(info, info.generateAlias());
         }
      }
      certs.writeTrustStoreToFile(VIDERSEPlugin.getWorkbenchTrustStoreFile().getPath(), true);
   }

   /** Starts a stand-in on a free port (esxPort), with its state in dir (null: the default one). */
   public static Process startServer(File dir, String... options) throws Exception {
      File jar = new File(new URL(Platform.getInstallLocation().getURL(), "stubs/esx.jar").getPath());
      List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-jar",
         jar.getPath(), "--port", "0", "--user", USER, "--password", PASSWORD));
      if (dir != null) {
         command.addAll(Arrays.asList("--dir", dir.getPath()));
      }
      command.addAll(Arrays.asList(options));
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      Matcher m = Pattern.compile("listening on https://localhost:(\\d+)/sdk").matcher("");
      for (String line = out.readLine(); !m.reset(line).find(); line = out.readLine()) {
         System.out.println(line);
      }
      esxPort = Integer.parseInt(m.group(1));
      Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
      drain.setDaemon(true);
      drain.start();
      return process;
   }

   public static void stopEsx() {
      if (server != null) {
         server.destroy();
         server = null;
      }
   }

   /** A new connection of a system type to the test host, with the test account's credentials. */
   public static IHost newHost(String systemTypeId, String name) throws Exception {
      IHost host = RSECorePlugin.getTheSystemRegistry().createHost(
         RSECorePlugin.getTheCoreRegistry().getSystemTypeById(systemTypeId), name + "-" + System.nanoTime(), HOST, "");
      IConnectorService cs = host.getConnectorServices()[0];
      cs.setUserId(USER);
      cs.setPassword(USER, PASSWORD, false, true);
      return host;
   }

   public static void delete(IHost host) {
      if (host != null) {
         RSECorePlugin.getTheSystemRegistry().deleteHost(host);
      }
   }
}
