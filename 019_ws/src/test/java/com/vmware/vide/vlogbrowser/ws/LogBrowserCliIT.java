/*
 * Drives the log browser command-line tool end to end against one server shared by every test.
 * startServer finds the installed product through osgi.install.area, builds a class loader over
 * its lib/cli jars, launches the stubs/esx.jar process, and has the launcher start a server whose
 * URL is read back from the info file. Tests issue commands through cli, which calls the CLI's
 * main reflectively in this JVM with in-memory streams, and through http for REST calls the CLI
 * lacks. Tests share the static state and one workspace, so each uses its own project name.
 * stopServer checks the shutdown, then restores user.home and kills the host process.
 */
package com.vmware.vide.vlogbrowser.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The log browser jobs as a user runs them: the product's vmwb-lbcli (LogBrowserCli.main, its own
 * class path from lib/cli) against a vmwb-server the CLI starts from the product.
 */
public class LogBrowserCliIT {
   /**
    * Install directory of the product; bin/vmwb-lbcli, lib/cli and stubs/esx.jar are all resolved
    * against it.
    */
   private static File product;
   /**
    * New temporary directory per run; it holds the workspace, copied resources, built bundles,
    * start.log and, unless the environment names another, the server info file.
    */
   private static File tmp;
   private static String userHome;
   /**
    * Its parent is the platform loader, not this test's loader, so the CLI's classes and their
    * dependencies come only from the lib/cli jars.
    */
   private static ClassLoader cli;
   /**
    * Base URL from the info file's "server" property, with a trailing slash so http can append
    * relative paths such as "TargetManager/types/".
    */
   private static String server;
   /** root's password on the local sshd (.ci/setup-sshd.sh); the ESX stand-in takes the same. */
   private static final String ROOT_PASSWORD = System.getenv("VMWB_TEST_SSH_ROOT_PASSWORD");
   /**
    * Kept only so stopServer can destroy it.
    */
   private static Process esx;
   private static File info;
   /**
    * Port the host process announced, handed to the server as a system property through
    * VMWB_VMARGS.
    */
   private static String sdkPort;

   @BeforeClass
   public static void startServer() throws Exception {
      // osgi.install.area must be set to a file URL; otherwise the constructor throws and no test
      // in the class runs.
      product = new File(new URL(System.getProperty("osgi.install.area")).toURI());
      tmp = Files.createTempDirectory("lbcli").toFile();
      // the CLI reads the server info file from VMWB_SERVER_INFO_PATH, else from the user's home
      userHome = System.getProperty("user.home");
      // Default info location mirrors the path under a home directory, because user.home is
      // redirected to tmp below and the in-process CLI then looks there.
      info = new File(tmp, ".vmwb/vmwb-server/vmwb-server.properties");
      if (System.getenv("VMWB_SERVER_INFO_PATH") != null) {
         info = new File(System.getenv("VMWB_SERVER_INFO_PATH"));
      } else {
         // Redirecting user.home affects every later lookup in this JVM; stopServer puts the saved
         // value back.
         System.setProperty("user.home", tmp.getPath());
      }
      List<URL> jars = new ArrayList<URL>();
      // listFiles gives null when lib/cli is missing, which fails here with a
      // NullPointerException.
      for (File jar : new File(product, "lib/cli").listFiles()) {
         jars.add(jar.toURI().toURL());
      }
      cli = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());

      // the ESX stand-in answers the vSphere API of the remote host 127.0.0.1 for root
      esx = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
            new File(product, "stubs/esx.jar").getPath(), "--port", "0", "--dir", new File(tmp, "esx").getPath(),
            "--user", "root", "--password", ROOT_PASSWORD == null ? "vmwb-test-root1" : ROOT_PASSWORD)
            .redirectErrorStream(true).start();
      // Its stderr is merged into stdout, and lines are read until one mentions "/sdk"; if the
      // process exits first, readLine returns null and contains throws.
      BufferedReader esxOut = new BufferedReader(new InputStreamReader(esx.getInputStream()));
      String line = esxOut.readLine();
      while (!line.contains("/sdk")) {
         line = esxOut.readLine();
      }
      // Keeps only the digits between the last colon and "/sdk": a line ending in ":50123/sdk"
      // becomes "50123". Text after "/sdk" would stay in the result.
      sdkPort = line.replaceAll(".*:(\\d+)/sdk", "$1");
      // Drains the remaining output in the background so the host process never blocks on a full
      // pipe.
      new Thread(() -> esxOut.lines().count()).start();

      start();
   }

   /** "server --start" runs the vmwb-server beside the launcher, which tells its address in the info file. */
   private static void start() throws Exception {
      // Runs the launcher script as a separate process; the workspace under tmp persists across
      // restarts, so projects survive them.
      ProcessBuilder pb = new ProcessBuilder(new File(product, "bin/vmwb-lbcli").getPath(), "server",
            "--start", "--workspace", new File(tmp, "ws").getPath());
      // Passing the info path makes the server write its address where this class reads it,
      // whichever location was chosen above.
      pb.environment().put("VMWB_SERVER_INFO_PATH", info.getPath());
      // merge appends the port property to any VMWB_VMARGS already in the environment,
      // space-separated, and sets it when absent.
      pb.environment().merge("VMWB_VMARGS", "-Dcom.vmware.vide.rse.sdk.port=" + sdkPort, (a, b) -> a + " " + b);
      pb.redirectErrorStream(true).redirectOutput(new File(tmp, "start.log"));
      // The launcher must exit 0, but the server may still be starting, so readiness is polled
      // next.
      assertEquals(0, pb.start().waitFor());
      String[] status = cli("server");
      // Polls "server" once a second, up to 120 tries (about two minutes), until its exit code is
      // "0".
      for (int i = 0; i < 120 && !status[0].equals("0"); i++) {
         Thread.sleep(1000);
         status = cli("server");
      }
      // On failure the message shows the last stdout and stderr.
      assertTrue(status[1] + status[2], status[1].contains("Successfully connected to https://localhost:"));
      Properties p = new Properties();
      try (FileReader r = new FileReader(info)) {
         p.load(r);
      }
      server = p.getProperty("server") + "/";
   }

   @AfterClass
   public static void stopServer() throws Exception {
      try {
         // The stop message must name the same URL that start read from the info file.
         assertTrue(cli("server", "--stop")[1].contains("Shutting down server " + server));
         String[] status = cli("server");
         // After stopping, "server" must exit with "1"; its stderr is the assertion message.
         assertEquals(status[2], "1", status[0]);
         assertTrue(status[2].contains("There is no server running at " + server));
      } finally {
         // Runs even when the assertions fail, so user.home is restored and the host process
         // killed.
         System.setProperty("user.home", userHome);
         esx.destroy();
      }
   }

   @Test
   public void helpAndVersion() throws Exception {
      assertTrue(ok("help").contains("    getfilter  "));
      assertEquals("1.0.0", ok("version").trim());
   }

   @Test
   public void defineSelectListLoadPrintAndCount() throws Exception {
      // select prints the chosen log; the app.log resource yields five entries in the counts
      // below.
      assertEquals("log=localhost_applog.logx", selectAppLog("sel").trim());
      // (?s) lets .* cross line breaks, so the row is found anywhere in the multi-line table.
      assertTrue(ok("list").matches("(?s).*\\| sel +\\| localhost_applog\\.logx +\\|.*"));
      assertEquals("5", ok("count", "-p", "sel").trim());
      String print = ok("print", "-p", "sel", "--nohighlight", "--count", "all");
      assertTrue(print, print.contains("4 | 2024-01-05 10:00:04 | ERROR | disk write failed |   at writer line 42"));
      File bundle = esxBundle();
      // Listing a bundle path reports the log types found in it; esxBundle wrote hostd and
      // vmkernel logs.
      assertTrue(ok("list", bundle.getPath()).contains("Available log types:\n    hostd\n    vmkernel"));
      assertTrue(ok("load", "-p", "bnd", bundle.getPath()).contains("| bnd      | host1_hostd_vmsp.logx"));
      // hostd.log was written with two lines, so the hostd log counts 2.
      assertEquals("2", ok("count", "-p", "bnd", "-l", "hostd").trim());
   }

   @Test
   public void filtersFindAndAdjust() throws Exception {
      selectAppLog("flt");
      // A keyword filter leaves one of the five entries; --nofilter counts past it, and --remove
      // brings the count back to 5.
      ok("filter", "-p", "flt", "-k", "disk write");
      assertEquals("1", ok("count", "-p", "flt").trim());
      assertEquals("5", ok("count", "-p", "flt", "--nofilter").trim());
      assertTrue(ok("find", "-p", "flt", "--nohighlight", "write failed").contains("4 | 2024-01-05 10:00:04 | ERROR"));
      ok("filter", "-p", "flt", "--remove");
      assertEquals("5", ok("count", "-p", "flt").trim());

      File warn = new File(tmp, "warn.xml");
      // A saved filter named "warn" whose single condition pattern is WARN.
      Files.writeString(warn.toPath(), "<Filter><Name>warn</Name><conditions><Condition>"
            + "<pattern>WARN</pattern></Condition></conditions></Filter>");
      ok("save", "-p", "flt", warn.getPath());
      // An expression filter, which the server stores under the name INFO_AND_serv as getfilter
      // shows; it matches 2 entries.
      ok("filter", "-p", "flt", "INFO && @serv.*@");
      assertEquals("2", ok("count", "-p", "flt").trim());
      String filters = ok("getfilter", "-p", "flt");
      assertTrue(filters, filters.contains("<Name>warn</Name>") && filters.contains("<Name>INFO_AND_serv</Name>"));
      // --name narrows getfilter to the one named filter.
      filters = ok("getfilter", "-p", "flt", "--name", "warn");
      assertTrue(filters, filters.contains("<Name>warn</Name>") && !filters.contains("INFO_AND_serv"));
      ok("filter", "-p", "flt", "--name", "warn");
      assertEquals("1", ok("count", "-p", "flt").trim());
      ok("filter", "-p", "flt", "--remove");
      // Deletes the saved filter over REST, then reads the project's .logx in the workspace to
      // check that "warn" is gone from the file itself.
      http("POST", "vmwb/logbrowser/flt/localhost_applog.logx/filter/warn/delete/", null);
      // a restarted server reads the filters from the .logx again
      try (InputStream in = new FileInputStream(new File(tmp, "ws/flt/localhost_applog.logx"))) {
         assertFalse(ConfigParser.getLogFilters(in).containsKey("warn"));
      }

      // Shifts entry times by 3600000 ms, one hour, so the first entry moves from 10:00:01 to
      // 11:00:01.
      ok("adjust", "-p", "flt", "--time", "3600000");
      assertTrue(ok("print", "-p", "flt", "--nohighlight", "--count", "1").contains("1 | 2024-01-05 11:00:01 | INFO"));
   }

   @Test
   public void downloadLoadRefreshAndDelete() throws Exception {
      // define registers the applog type from applog.logx; download then reads logs from the
      // directory holding the copied app.log.
      ok("define", resource("applog.logx").getPath());
      String logs = resource("app.log").getParent();
      assertTrue(ok("download", "-h", "localhost", "-p", "dl", "--type", "applog", "--path", logs)
            .contains("applog                   localhost_applog.logx"));
      assertEquals("5", ok("count", "-p", "dl").trim());
      assertTrue(ok("delete", "-p", "dl", "-h", "localhost").contains("Deleting project='dl' log='localhost_applog.logx'"));
      // After delete the project no longer resolves, so count exits with "1".
      assertEquals("1", cli("count", "-p", "dl")[0]);

      File bundle = esxBundle();
      ok("load", "-p", "bdl", bundle.getPath());
      ok("delete", "-p", "bdl", "-h", "host1");
      assertEquals("1", cli("count", "-p", "bdl")[0]);

      // refresh: the server fetches a bundle from a URL of this machine
      selectAppLog("ref");
      // Ephemeral port on the loopback address, backlog 1; the try block closes it after the
      // refresh checks.
      try (ServerSocket web = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         byte[] tgz = Files.readAllBytes(bundle.toPath());
         // Serves exactly two connections, one per refresh call below.
         new Thread(() -> {
            // the first download is cut short, the second is whole
            for (int k = 0; k < 2; k++) {
               try (Socket s = web.accept()) {
                  InputStream in = s.getInputStream();
                  // Reads the request until the blank line ends its headers: n counts matched
                  // bytes, expecting '\r' at even n and '\n' at odd n, and any other byte resets
                  // it. For "...\r\n\r\n" n climbs 1, 2, 3, 4 and the loop stops.
                  for (int n = 0; n < 4; n = in.read() == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : 0) {
                  }
                  OutputStream o = s.getOutputStream();
                  o.write(("HTTP/1.0 200 OK\r\nContent-Length: " + tgz.length + "\r\n\r\n").getBytes());
                  // The first answer announces the full Content-Length but sends half the bytes,
                  // then closes, so the server's first download fails.
                  o.write(tgz, 0, k == 0 ? tgz.length / 2 : tgz.length);
               } catch (Exception e) {
                  // Errors are only printed; the progress checks decide the outcome.
                  e.printStackTrace();
               }
            }
         }).start();
         String url = "vmwb/logbrowser/ref/localhost_applog.logx/";
         // Refresh request naming the local URL and the host name host1 for the fetched bundle.
         String refresh = "<Info><url>http://127.0.0.1:" + web.getLocalPort() + "/b.tgz</url><host>host1</host></Info>";
         http("POST", url + "refresh/", refresh);
         // a refresh that ended in an error answers its progress with an error, and a new refresh
         // starts again
         String progress = "";
         // Polls every 0.5 s, at most 30 times (about 15 s); an error status makes getInputStream
         // throw, which ends the loop with null.
         for (int i = 0; i < 30 && progress != null; i++) {
            Thread.sleep(500);
            try {
               progress = http("POST", url + "refresh-progress/", null);
            } catch (IOException e) {
               progress = null;
            }
         }
         // null proves the failed refresh was reported within the window.
         assertNull(progress);
         http("POST", url + "refresh/", refresh);
         progress = "";
         // The second refresh gets the whole bundle and is polled until its status is DONE.
         for (int i = 0; i < 30 && !progress.contains("<status>DONE</status>"); i++) {
            Thread.sleep(500);
            progress = http("POST", url + "refresh-progress/", null);
         }
         assertTrue(progress, progress.contains("<status>DONE</status>"));
      }
      // The refreshed project now holds the bundle's hostd log with its two entries.
      assertEquals("2", ok("count", "-p", "ref", "-l", "host1_hostd").trim());
   }

   @Test
   public void downloadFromAnEsxHostAsRoot() throws Exception {
      esxBundle();
      // Directory inside the tree esxBundle builds, passed as --path to the host at 127.0.0.1.
      String logDir = new File(tmp, "b/esx-host1-2024-01-05--10.00/var/log").getPath();
      String[] r = cli("download", "-h", "127.0.0.1", "-p", "esx", "--htype", "esx", "--user", "root",
            "--password", "wrong", "--path", logDir, "--type", "hostd");
      // A wrong password must fail with exit "1"; stderr is the assertion message.
      assertEquals(r[2], "1", r[0]);
      assertTrue(r[2], r[2].startsWith("ERROR: Error contacting host '127.0.0.1'."));

      // Without the password in the environment the rest is skipped, not failed.
      Assume.assumeNotNull(ROOT_PASSWORD);
      String loaded = ok("download", "-h", "127.0.0.1", "-p", "esx", "--htype", "esx", "--user", "root",
            "--password", ROOT_PASSWORD, "--path", logDir, "--type", "hostd", "--type", "vmkernel");
      assertTrue(loaded, loaded.contains("hostd                    127.0.0.1_hostd.logx"));
      assertEquals("2", ok("count", "-p", "esx", "-l", "hostd").trim());
      assertTrue(ok("print", "-p", "esx", "-l", "vmkernel", "--nohighlight").contains("| cpu0 | VMKernel started"));
      // a restarted server logs in to the host again with the password the download stored
      ok("server", "--stop");
      start();
      // Counts after the restart show the server logged in again with the stored password.
      assertEquals("2", ok("count", "-p", "esx", "-l", "hostd").trim());
      assertTrue(ok("print", "-p", "esx", "-l", "vmkernel", "--nohighlight").contains("| cpu0 | VMKernel started"));
   }

   @Test
   public void targetManagerIsServedBySameServer() throws Exception {
      assertTrue(http("GET", "TargetManager/types/", null).contains("<TargetType id=\"esx\">"));
      // PUT creates target rest-t; GET reads it back, DELETE removes it, and the listing then
      // lacks it.
      http("PUT", "TargetManager/targets/rest-t", "<TargetProxy><type>ssh</type><host>localhost</host>"
            + "<user>vmwbtest</user><password>pw</password></TargetProxy>");
      assertTrue(http("GET", "TargetManager/targets/rest-t", null).contains("<user>vmwbtest</user>"));
      http("DELETE", "TargetManager/targets/rest-t", null);
      assertFalse(http("GET", "TargetManager/targets/", null).contains("rest-t"));
   }

   @Test
   public void mistakesGiveTheCliErrorText() throws Exception {
      // An unknown project exits "1" with the CLI's own error text on stderr.
      String[] r = cli("count", "-p", "NoSuchProject");
      assertEquals("1", r[0]);
      assertTrue(r[2], r[2].startsWith("ERROR: Project='NoSuchProject' log='null' did not resolve to any known logs."));
   }

   /**
    * Each call recopies the resources, defines the applog type, then selects from the logs
    * directory; the select output is returned.
    */
   private static String selectAppLog(String project) throws Exception {
      ok("define", resource("applog.logx").getPath());
      return ok("select", "-h", "localhost", "-p", project, "--type", "applog", resource("app.log").getParent());
   }

   /** A support bundle of an ESXi host "host1" (hostd and vmkernel logs). */
   private static File esxBundle() throws Exception {
      // Builds the bundle tree afresh each call: hostd.log with two lines, vmkernel.log with one,
      // archived by tar with the dated directory as the top entry; tar must be on the PATH.
      File log = new File(tmp, "b/esx-host1-2024-01-05--10.00/var/log");
      log.mkdirs();
      Files.writeString(new File(log, "hostd.log").toPath(), "2024-01-05T10:00:01.123Z info hostd[2099]"
            + " [sub=Vimsvc] Task created\n2024-01-05T10:00:02.456Z warning hostd[2099] [sub=Vimsvc] Task slow\n");
      Files.writeString(new File(log, "vmkernel.log").toPath(), "2024-01-05T10:00:01.000Z cpu0:1234)VMKernel started\n");
      File tgz = new File(tmp, "esx-host1.tgz");
      assertEquals(0, new ProcessBuilder("tar", "czf", tgz.getPath(), "-C", new File(tmp, "b").getPath(),
            "esx-host1-2024-01-05--10.00").start().waitFor());
      return tgz;
   }

   private static File resource(String name) throws Exception {
      // .log files go under tmp/logs so their parent directory holds just the logs; others go
      // directly in tmp.
      File f = new File(tmp, name.endsWith(".log") ? "logs/" + name : name);
      f.getParentFile().mkdirs();
      // Resolved relative to this class's package; a missing resource gives null, which Files.copy
      // rejects.
      try (InputStream in = LogBrowserCliIT.class.getResourceAsStream(name)) {
         Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return f;
   }

   private static String ok(String... args) throws Exception {
      String[] r = cli(args);
      // Fails with the command line and its stderr unless the exit code is "0"; returns stdout.
      assertEquals(String.join(" ", args) + ": " + r[2], "0", r[0]);
      return r[1];
   }

   /** Runs LogBrowserCli.main(args, in, out, err): {exit code, out, err}. */
   private static String[] cli(String... args) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      Thread t = Thread.currentThread();
      ClassLoader old = t.getContextClassLoader();
      // The CLI runs with its own loader as context loader for the call, and finally restores the
      // previous one even when main throws.
      t.setContextClassLoader(cli);
      try {
         Method main = cli.loadClass("com.vmware.vide.vlogbrowser.cli.LogBrowserCli").getMethod("main",
               String[].class, InputStream.class, PrintStream.class, PrintStream.class);
         // Stdin is empty; main's return value's string form is taken as the exit code. An
         // exception from main arrives wrapped in InvocationTargetException.
         Object rc = main.invoke(null, args, new ByteArrayInputStream(new byte[0]),
               new PrintStream(out, true), new PrintStream(err, true));
         return new String[] { rc.toString(), out.toString(), err.toString() };
      } finally {
         t.setContextClassLoader(old);
      }
   }

   /** A REST call the CLI has no command for; the server's certificate is its own. */
   private static String http(String method, String path, String body) throws Exception {
      // A new TLS context per call whose checkServerTrusted never throws, with a hostname verifier
      // returning true, so the server's own certificate is accepted.
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, new TrustManager[] { new X509TrustManager() {
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }

         public void checkClientTrusted(X509Certificate[] c, String a) {
         }

         public void checkServerTrusted(X509Certificate[] c, String a) {
         }
      } }, null);
      // path is appended to server, so callers give it without a leading slash.
      HttpsURLConnection c = (HttpsURLConnection) new URL(server + path).openConnection();
      c.setSSLSocketFactory(ssl.getSocketFactory());
      c.setHostnameVerifier((h, s) -> true);
      c.setRequestMethod(method);
      c.setRequestProperty("Accept", "application/xml");
      c.setRequestProperty("Content-Type", "application/xml");
      // Only a non-null body turns on output; it is encoded with the platform default charset.
      if (body != null) {
         c.setDoOutput(true);
         c.getOutputStream().write(body.getBytes());
      }
      // For an error status getInputStream throws IOException, which the refresh polling relies
      // on.
      try (InputStream in = c.getInputStream()) {
         return new String(in.readAllBytes());
      }
   }
}
