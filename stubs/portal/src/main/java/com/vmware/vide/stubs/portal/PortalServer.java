/*
 * Stands in for the repository / partner-portal web service that 020_vmwbrepository
 * (WebServiceController) and 004_peweb (CertWaiverService, download links, update sites, external
 * download site) call, and for the news feed and connection-check pages of 003_dashboard. Runs on
 * localhost only; the project's code reaches it through the settings it reads:
 *   VMWB_REPOSITORY_SERVER=localhost VMWB_REPOSITORY_SERVER_PORT=<https port>
 *   VMWB_REPOSITORY_TRUST_ALL_SSL_CERTS=true SR_PROXY_SERVER_NAME=localhost SR_PROXY_SERVER_PORT=<https port>
 *
 * HTTPS port (repository API and waivers):
 *   GET  /authService/authenticationProviders          account providers
 *   POST /authService/authenticate/<provider>           basic auth user:password -> session token
 *   GET  /api/<tag>/<type>[/open]/artifacts             artifact list (not open: basic auth user:password or user:token)
 *   GET  /api/artifact/<id>/dependencies                dependencies of an artifact
 *   GET  /api/artifact/<id>                             one artifact
 *   GET  /vmwb-repository/static/viblist.json           text content
 *   GET  /vmwb/certwaiver/waivers/partner/[email]       certification waivers
 *   GET  /api                                           connection check
 * HTTP port (files the artifacts point at):
 *   /downloads/<file>, /docs/<id>.html, /vmwb-repository/updates/<id>/content.xml|artifacts.xml,
 *   /mysite/<id>.html and /mysite/UpdateSite-<id>.zip, /rss/news.xml, /news/<n>.html,
 *   /cva_results/cert_result_upload.php (connection check)
 *
 * Usage: java -jar vmwb-stub-portal.jar [--https-port=8443] [--http-port=8080] [--dir=DIR]
 *        [--user=email:password]...
 * DIR receives portal.p12 (server key, made with keytool) and truststore.p12 (its certificate,
 * password "changeit") for clients that check certificates.
 */
package com.vmware.vide.stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {

   /** One artifact of the repository. */
   static class Art {
      String id, name, type, tag, version, description, update, pkg, doc, deps;
      boolean open, redirect;
      Art(String id, String name, String type, String tag, String version, boolean open, String description) {
         this.id = id; this.name = name; this.type = type; this.tag = tag; this.version = version;
         this.open = open; this.description = description;
      }
   }

   private final Map<String, String> users = new ConcurrentHashMap<>();
   /**
    * Session tokens stay valid for the life of the process; nothing expires or removes them.
    */
   private final Map<String, String> tokens = new ConcurrentHashMap<>();
   private final Map<String, Art> arts = new LinkedHashMap<>();
   private final String files;

   PortalServer(String files) {
      this.files = files;
      Art a = add(new Art("sdk-sample", "Sample Driver SDK", "DEVKIT", "3.5", "1.0", true,
            "Headers, libraries and samples to build a sample driver."));
      a.update = files + "/vmwb-repository/updates/sdk-sample/";
      a.pkg = files + "/downloads/sample-driver-sdk-1.0.zip";
      a.doc = files + "/docs/sdk-sample.html";
      a = add(new Art("sdk-storage", "Storage Adapter SDK", "DEVKIT", "3.5", "2.1", false,
            "Tools to build storage adapter drivers."));
      a.update = files + "/vmwb-repository/updates/sdk-storage/";
      a.pkg = files + "/mysite/sdk-storage.html";
      a.redirect = true;
      a.deps = "sdk-sample";
      a = add(new Art("cert-net", "Network Certification Kit", "CERT", "3.5", "6.5", true,
            "Test suites for network adapter certification."));
      a.update = files + "/vmwb-repository/updates/cert-net/";
      a.doc = files + "/docs/cert-net.html";
      a = add(new Art("cert-io", "IO Certification Kit", "CERT", "3.5", "6.7", false,
            "Test suites for IO device certification."));
      a.pkg = files + "/downloads/io-cert-kit-6.7.zip";
      a = add(new Art("vmkdebug-1234567", "VMkernel debug symbols", "VMKDEBUG", "none", "1234567", false,
            "Debug symbols of VMkernel build 1234567."));
      a.pkg = files + "/downloads/vmkernel-debug-1234567.zip";
      a = add(new Art("vmwb-tools", "Workbench tools", "VMWBPKG", "3.5", "1.0", true, "Tool plug-ins."));
      a.update = files + "/vmwb-repository/updates/vmwb-tools/";
   }

   private Art add(Art a) {
      arts.put(a.id, a);
      return a;
   }

   public static void main(String[] args) throws Exception {
      int httpsPort = 8443, httpPort = 8080;
      String dir = System.getProperty("java.io.tmpdir") + "/vmwb-portal";
      List<String> userArgs = new ArrayList<>();
      for (String arg : args) {
         if (arg.startsWith("--https-port=")) httpsPort = Integer.parseInt(arg.substring(13));
         else if (arg.startsWith("--http-port=")) httpPort = Integer.parseInt(arg.substring(12));
         else if (arg.startsWith("--dir=")) dir = arg.substring(6);
         else if (arg.startsWith("--user=")) userArgs.add(arg.substring(7));
         else throw new IllegalArgumentException("unknown option " + arg);
      }
      // Without any --user option, this one built-in account is the only user.
      if (userArgs.isEmpty()) userArgs.add("partner@example.com:secret");
      PortalServer portal = new PortalServer("http://localhost:" + httpPort);
      for (String u : userArgs) {
         int i = u.indexOf(':');
         portal.users.put(u.substring(0, i), u.substring(i + 1));
      }
      InetAddress lo = InetAddress.getLoopbackAddress();
      HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(dir))));
      https.createContext("/", ex -> portal.serve(ex, true));
      HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
      http.createContext("/", ex -> portal.serve(ex, false));
      https.start();
      http.start();
      System.out.println("portal stand-in READY https=" + httpsPort + " http=" + httpPort + " dir=" + dir);
   }

   /** Key made once with the JDK's keytool: CN=localhost, also valid for 127.0.0.1. */
   static SSLContext sslContext(File dir) throws Exception {
      File ks = new File(dir, "portal.p12");
      if (!ks.exists()) {
         dir.mkdirs();
         String keytool = System.getProperty("java.home") + "/bin/keytool";
         run(keytool, "-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
               "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
               "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit");
         File pem = new File(dir, "portal.pem");
         run(keytool, "-exportcert", "-rfc", "-alias", "portal", "-keystore", ks.getPath(), "-storepass", "changeit",
               "-file", pem.getPath());
         run(keytool, "-importcert", "-noprompt", "-alias", "portal", "-file", pem.getPath(), "-storetype", "PKCS12",
               "-keystore", new File(dir, "truststore.p12").getPath(), "-storepass", "changeit");
      }
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(ks)) {
         store.load(in, "changeit".toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, "changeit".toCharArray());
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(kmf.getKeyManagers(), null, null);
      return ctx;
   }

   static void run(String... cmd) throws Exception {
      Process p = new ProcessBuilder(cmd).inheritIO().start();
      if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
   }

   void serve(HttpExchange ex, boolean secure) throws IOException {
      try {
         String path = ex.getRequestURI().getPath();
         String[] seg = path.substring(1).split("/");
         if (secure) {
            serveApi(ex, path, seg);
         } else {
            serveFiles(ex, path, seg);
         }
      } catch (RuntimeException e) {
         send(ex, 500, "text/plain", e.toString());
      } finally {
         ex.close();
      }
   }

   private void serveApi(HttpExchange ex, String path, String[] seg) throws IOException {
      String user = authenticatedUser(ex);
      if (path.equals("/authService/authenticationProviders")) {
         // The provider list is fixed and depends neither on the caller nor on the user accounts.
         send(ex, 200, "application/xml", "<providerDatas>"
               + "<authenticationProvider><id>vmdev</id><displayName>Partner Network</displayName></authenticationProvider>"
               + "<authenticationProvider><id>myaccount</id><displayName>Customer Account</displayName></authenticationProvider>"
               + "</providerDatas>");
      } else if (path.startsWith("/authService/authenticate/") && ex.getRequestMethod().equals("POST")) {
         String[] cred = basicCredentials(ex);
         String provider = seg[2];
         if (!provider.equals("vmdev") && !provider.equals("myaccount")) {
            send(ex, 404, "text/plain", "Unknown provider " + provider);
         } else if (cred == null || !cred[1].equals(users.get(cred[0]))) {
            send(ex, 401, "text/plain", "Unauthorized");
         } else {
            String token = "";
            // A token is made only for this exact query string; any other query, or none, is
            // answered with an empty sessionToken.
            if ("generateSessionToken=true".equals(ex.getRequestURI().getQuery())) {
               token = UUID.randomUUID().toString();
               tokens.put(token, cred[0]);
            }
            send(ex, 200, "application/xml", "<accountInfo><sessionToken>" + token + "</sessionToken></accountInfo>");
         }
      } else if (seg.length >= 4 && seg[0].equals("api") && seg[seg.length - 1].equals("artifacts")) {
         // api/<tag>/<type>[/open]/artifacts
         boolean open = seg[seg.length - 2].equals("open");
         String type = seg[2];
         if (!open && user == null) {
            send(ex, 401, "text/plain", "Unauthorized");
            return;
         }
         StringBuilder sb = new StringBuilder("<artifacts>");
         for (Art a : arts.values()) {
            if (a.type.equalsIgnoreCase(type) && a.tag.equals(seg[1]) && (a.open || !open)) {
               sb.append(xml(a));
            }
         }
         send(ex, 200, "application/xml", sb.append("</artifacts>").toString());
      } else if (seg.length >= 3 && seg[0].equals("api") && seg[1].equals("artifact") && arts.containsKey(seg[2])) {
         Art a = arts.get(seg[2]);
         // Dependencies are answered without checking credentials, even for artifacts that are not
         // open.
         if (seg.length == 4 && seg[3].equals("dependencies")) {
            StringBuilder sb = new StringBuilder("<artifacts>");
            if (a.deps != null) {
               for (String d : a.deps.split(",")) sb.append(xml(arts.get(d)));
            }
            send(ex, 200, "application/xml", sb.append("</artifacts>").toString());
         } else if (!a.open && user == null) {
            send(ex, 401, "text/plain", "Unauthorized");
         } else {
            send(ex, 200, "application/xml", xml(a));
         }
      } else if (path.equals("/vmwb-repository/static/viblist.json")) {
         // A fixed text, the same for every caller.
         send(ex, 200, "application/json", "{\"version\": \"2\", \"vibs\": [\"sample-driver\"]}");
      } else if (path.startsWith("/vmwb/certwaiver/waivers/partner/")) {
         // The part after partner/ is ignored: every caller, signed in or not, gets the same fixed
         // waivers.
         send(ex, 200, "application/xml", waivers());
      } else if (path.equals("/api")) {
         send(ex, 200, "text/plain", "OK");
      } else {
         send(ex, 404, "text/plain", "Not Found");
      }
   }

   private void serveFiles(HttpExchange ex, String path, String[] seg) throws IOException {
      // Any file name gives a small zip holding only README.txt, whether or not an artifact points
      // at it.
      if (seg[0].equals("downloads") && seg.length == 2) {
         send(ex, 200, "application/zip", zip("README.txt", "Package " + seg[1] + " served by the portal stand-in.\n"));
      } else if (seg[0].equals("docs") && seg.length == 2) {
         String id = seg[1].replace(".html", "");
         Art a = arts.get(id);
         send(ex, a == null ? 404 : 200, "text/html", a == null ? "Not Found"
               : "<html><body><h1>" + a.name + " " + a.version + "</h1><p>" + a.description + "</p></body></html>");
      } else if (path.startsWith("/vmwb-repository/updates/") && seg.length == 4 && arts.containsKey(seg[2])) {
         Art a = arts.get(seg[2]);
         if (seg[3].equals("content.xml")) send(ex, 200, "application/xml", content(a));
         else if (seg[3].equals("artifacts.xml")) send(ex, 200, "application/xml", artifacts(a));
         else send(ex, 404, "text/plain", "Not Found");
      } else if (seg[0].equals("mysite") && seg.length == 2 && seg[1].startsWith("UpdateSite-")) {
         Art a = arts.get(seg[1].substring(11).replace(".zip", ""));
         if (a == null) send(ex, 404, "text/plain", "Not Found");
         else send(ex, 200, "application/zip", zip("content.xml", content(a), "artifacts.xml", artifacts(a)));
      } else if (seg[0].equals("mysite") && seg.length == 2) {
         String id = seg[1].replace(".html", "");
         send(ex, 200, "text/html", "<html><body><h2>Downloads</h2><p>Accept the terms and download:</p>"
               + "<a id='zip' href='/mysite/UpdateSite-" + id + ".zip'>UpdateSite-" + id + ".zip</a></body></html>");
      } else if (path.equals("/rss/news.xml")) {
         StringBuilder sb = new StringBuilder("<?xml version='1.0'?><rss version='2.0'><channel><title>News</title>");
         String[] titles = { "Sample Driver SDK 1.0 released", "Network Certification Kit 6.5 available",
               "Workbench tools update" };
         for (int i = 0; i < titles.length; i++) {
            sb.append("<item><title>").append(titles[i]).append("</title><link>").append(files).append("/news/")
                  .append(i + 1).append(".html</link></item>");
         }
         send(ex, 200, "application/rss+xml", sb.append("</channel></rss>").toString());
      } else if (seg[0].equals("news")) {
         // Any path under /news/ is answered with a page titled by its last segment.
         send(ex, 200, "text/html", "<html><body><h1>News " + seg[seg.length - 1] + "</h1></body></html>");
      } else if (path.equals("/cva_results/cert_result_upload.php")) {
         // The upload check answers OK for any method without reading the request body.
         send(ex, 200, "text/plain", "OK");
      } else {
         send(ex, 404, "text/plain", "Not Found");
      }
   }

   /** The user of a valid basic header (password or session token), else null. */
   private String authenticatedUser(HttpExchange ex) {
      String[] cred = basicCredentials(ex);
      if (cred == null) return null;
      if (cred[1].equals(users.get(cred[0])) || cred[0].equals(tokens.get(cred[1]))) return cred[0];
      return null;
   }

   private static String[] basicCredentials(HttpExchange ex) {
      String h = ex.getRequestHeaders().getFirst("Authorization");
      if (h == null || !h.startsWith("Basic ")) return null;
      String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
      int i = s.indexOf(':');
      return i < 0 ? null : new String[] { s.substring(0, i), s.substring(i + 1) };
   }

   private static String xml(Art a) {
      StringBuilder sb = new StringBuilder("<artifact>");
      el(sb, "id", a.id); el(sb, "name", a.name); el(sb, "type", a.type); el(sb, "version", a.version);
      el(sb, "description", a.description); el(sb, "workbenchTag", a.tag); el(sb, "updateUrl", a.update);
      el(sb, "packageUrl", a.pkg); el(sb, "docUrl", a.doc);
      // The size is a fixed 180, not the length of the zip that /downloads/ serves.
      el(sb, "packageSizeInBytes", a.pkg == null ? null : "180");
      el(sb, "redirectDownload", String.valueOf(a.redirect));
      // Every artifact carries the same vsphere-version tag 6.7, whatever its own version or
      // workbenchTag.
      sb.append("<tag><category>vsphere-version</category><name>6.7</name><isInternal>false</isInternal></tag>");
      return sb.append("</artifact>").toString();
   }

   private static void el(StringBuilder sb, String name, String value) {
      if (value != null) sb.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
   }

   private static String waivers() {
      return "<waivers><componentType name=\"Storage Adapter\">"
            + "<waiver id=\"101\" productType=\"ESXi\" certType=\"IO\"><shortDesc>Timeout in long reset test</shortDesc>"
            + "<summary>The reset test may time out on slow arrays.\nRe-run it alone.</summary>"
            + "<tests><test><name>LongReset</name><category>Reliability</category><sessionType>IO</sessionType></test></tests>"
            + "<releases><release><description>ESXi</description><version>6.7</version><type>GA</type><update>U1</update></release></releases>"
            + "</waiver><waiver id=\"99\" productType=\"ESXi\" certType=\"IO\"><shortDesc>Queue depth check</shortDesc>"
            + "<tests><test><name>QueueDepth</name><category>Function</category><sessionType>IO</sessionType></test></tests>"
            + "<releases><release><description>ESXi</description><version>6.5</version><type>GA</type><update>U2</update></release></releases>"
            + "</waiver></componentType><componentType name=\"Network\">"
            + "<waiver id=\"200\" productType=\"ESXi\" certType=\"NET\"><shortDesc>Jumbo frame test on 1G links</shortDesc>"
            + "<tests><test><name>JumboFrames</name><category>Function</category><sessionType>NET</sessionType></test></tests>"
            + "<releases/></waiver></componentType></waivers>";
   }

   /** p2 metadata of a one-feature update site, in a category so the install wizard lists it. */
   private static String content(Art a) {
      String iu = "sample." + a.id.replace('-', '.') + ".feature.group";
      return "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.1.0'?>\n"
            + "<repository name='" + a.name + "' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>"
            + "<properties size='1'><property name='p2.timestamp' value='1'/></properties><units size='2'>"
            + "<unit id='" + iu + "' version='" + a.version + ".0'><properties size='2'>"
            + "<property name='org.eclipse.equinox.p2.name' value='" + a.name + "'/>"
            + "<property name='org.eclipse.equinox.p2.type.group' value='true'/></properties>"
            + "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='" + iu + "' version='" + a.version + ".0'/></provides>"
            + "<touchpoint id='null' version='0.0.0'/></unit>"
            + "<unit id='" + a.id + ".category' version='1.0.0'><properties size='2'>"
            + "<property name='org.eclipse.equinox.p2.name' value='" + a.name + "'/>"
            + "<property name='org.eclipse.equinox.p2.type.category' value='true'/></properties>"
            + "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='" + a.id + ".category' version='1.0.0'/></provides>"
            + "<requires size='1'><required namespace='org.eclipse.equinox.p2.iu' name='" + iu + "' range='0.0.0'/></requires>"
            + "<touchpoint id='null' version='0.0.0'/></unit></units></repository>\n";
   }

   private static String artifacts(Art a) {
      // The artifact repository lists nothing, matching content.xml, whose units name no
      // artifacts; p2.timestamp is a fixed 1 in both files.
      return "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
            + "<repository name='" + a.name + "' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>"
            + "<properties size='1'><property name='p2.timestamp' value='1'/></properties><artifacts size='0'/></repository>\n";
   }

   private static byte[] zip(String... nameAndText) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
         for (int i = 0; i < nameAndText.length; i += 2) {
            zip.putNextEntry(new ZipEntry(nameAndText[i]));
            zip.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
         }
      }
      return bytes.toByteArray();
   }

   private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
      byte[] data = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(status, data.length);
      try (OutputStream out = ex.getResponseBody()) {
         out.write(data);
      }
   }
}
