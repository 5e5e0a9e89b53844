/*
 * Drives a vmwb-server process end to end. keytool makes an RSA signer whose certificate goes to
 * the server's --sso-certs option. The same certificate is also the trust anchor in a lookup
 * properties file, whose location reaches the server through VMWB_VMARGS. The test waits for the
 * server's info file and polls until an unauthenticated request gets any answer. It then posts a
 * SIGN header carrying a token and two signatures to get an auth key, checks a wrong key and the
 * right key, and stops the server through the admin helper. The call helper returns each reply as
 * a status and body pair.
 */
package com.vmware.vide.ws.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.ws.WsServerAdminHelper;
import com.vmware.vide.ws.WsServerConsts;
import com.vmware.vide.ws.sso.model.SamlRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

/**
 * The sign-in gate of a vmwb-server started from the product with SSO enabled: requests without a
 * key are refused, a token signed by a signer the (stand-in) SSO service trusts yields a key, and
 * requests with that key pass. WsServerAdminHelper stops the server.
 */
public class SsoRequestHandlerIT {

   @Test
   public void signedTokenBuysKeyThatLaterRequestsCarry() throws Exception {
      // The product's install folder comes from the framework's osgi.install.area URL and holds
      // bin/vmwb-server.
      File product = new File(new URL(System.getProperty("osgi.install.area")).toURI());
      File tmp = Files.createTempDirectory("sso").toFile();
      // the token signer: its certificate is what the SSO admin service trusts
      File ks = new File(tmp, "sts.p12");
      File pem = new File(tmp, "sts.pem");
      // Creates a PKCS12 key pair valid for 2 days, then exports its certificate as PEM; a nonzero
      // keytool exit code fails the test.
      run(tmp, "keytool", "-genkeypair", "-alias", "sts", "-keyalg", "RSA", "-dname", "CN=sts",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret");
      run(tmp, "keytool", "-exportcert", "-rfc", "-alias", "sts", "-keystore", ks.getPath(),
            "-storepass", "secret", "-file", pem.getPath());
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(ks)) {
         store.load(in, "secret".toCharArray());
      }
      PrivateKey key = (PrivateKey) store.getKey("sts", "secret".toCharArray());
      X509Certificate cert = (X509Certificate) store.getCertificate("sts");
      // The DER certificate in Base64 goes both into the lookup file and into the token's
      // Certificate element.
      String der = Base64.getEncoder().encodeToString(cert.getEncoded());
      File lookup = new File(tmp, "lookup.properties");
      // The lookup file describes one site with one urn:sso:admin service over vmomi, whose URL is
      // the PEM file and whose trust anchor is the signer's certificate; ls_url.txt holds the
      // lookup file's URI.
      Files.writeString(lookup.toPath(), "site=local\nservice.0.type=urn:sso:admin\nservice.0.protocol=vmomi\n"
            + "service.0.url=" + pem.toURI() + "\nservice.0.sslTrustAnchor=" + der + "\n");
      File lsUrl = new File(tmp, "ls_url.txt");
      Files.writeString(lsUrl.toPath(), lookup.toURI().toString());

      File info = new File(tmp, "info.properties");
      File ws = new File(tmp, "ws");
      // HTTPS and admin ports are both 0, so the test learns the server's address from the info
      // file at VMWB_SERVER_INFO_PATH instead of assuming a port.
      ProcessBuilder pb = new ProcessBuilder(new File(product, "bin/vmwb-server").getPath(), ws.getPath(),
            "--https-port=0", "--admin-port=0", "--sso-enabled=true", "--sso-certs=" + pem.getPath());
      pb.environment().put("VMWB_SERVER_INFO_PATH", info.getPath());
      // merge appends the system property to any VMWB_VMARGS already set, or sets it, leading
      // space included, when there is none.
      pb.environment().merge("VMWB_VMARGS", " -Dcom.vmware.vide.ws.sso.ls.url.file=" + lsUrl, String::concat);
      // Server output goes to server.log in the temporary folder.
      Process server = pb.redirectErrorStream(true).redirectOutput(new File(tmp, "server.log")).start();
      String configFile = System.getProperty(WsServerConsts.CONFIG_KEY);
      try {
         // Waits up to 120 × 500 ms, one minute, for the info file to appear.
         for (int i = 0; i < 120 && !info.exists(); i++) {
            Thread.sleep(500);
         }
         Properties p = new Properties();
         try (FileReader r = new FileReader(info)) {
            p.load(r);
         }
         String base = p.getProperty("server");
         String[] refused = { "" };
         // call returns an empty status when the connection fails, so the loop retries each
         // second, up to 120 times, until the server answers at all; the body then serves as the
         // assertion message.
         for (int i = 0; i < 120 && refused[0].isEmpty(); i++) {
            Thread.sleep(1000);
            refused = call(base + "/vmwb/logbrowser/version/", "GET", null);
         }
         assertEquals(refused[1], "401", refused[0]);

         String url = base + "/authentication/authtoken/";
         // The token is valid from a minute ago until an hour ahead, so small clock differences do
         // not reject it.
         String token = "<Token><Subject>alice</Subject><NotBefore>" + Instant.now().minusSeconds(60)
               + "</NotBefore><NotOnOrAfter>" + Instant.now().plusSeconds(3600) + "</NotOnOrAfter><Certificate>"
               + der + "</Certificate></Token>";
         String nonce = Long.toString(System.currentTimeMillis());
         URL u = new URL(url);
         // The signed text joins nonce, method, full URL, host, port and SamlRequest.PAYLOAD with
         // newlines; the request below posts to exactly this URL with this nonce.
         String signed = nonce + "\nPOST\n" + url + "\n" + u.getHost() + "\n" + u.getPort() + "\n" + SamlRequest.PAYLOAD;
         // The SIGN header carries the token in Base64, its signature, the nonce and the signature
         // of the text above; both signatures are SHA256withRSA by the signer's key.
         String auth = "SIGN token=\"" + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8))
               + "\" tokenSignature=\"" + sign(key, token) + "\" nonce=\"" + nonce + "\" signature=\""
               + sign(key, signed) + "\"";
         String[] reply = call(url, "POST", auth);
         assertEquals(reply[1], "200", reply[0]);
         // (?s) lets .* span lines; the key is the text between the authToken tags, and if they
         // are absent the whole body is left.
         String authKey = reply[1].replaceAll("(?s).*<authToken>(.*)</authToken>.*", "$1");

         // An appended x makes a key the server never issued, which must get 401, while the issued
         // key reaches the version resource.
         assertEquals("401", call(base + "/vmwb/logbrowser/version/", "GET", "AuthorizationKey=" + authKey + "x")[0]);
         assertEquals("1.0.0", call(base + "/vmwb/logbrowser/version/", "GET", "AuthorizationKey=" + authKey)[1]);

         // Points the admin helper at server.properties in the workspace folder through this
         // property; the old value is restored in finally.
         System.setProperty(WsServerConsts.CONFIG_KEY, new File(ws, ".vmwb-server/server.properties").getPath());
         WsServerAdminHelper.main(new String[0]);
         assertTrue(server.waitFor(60, TimeUnit.SECONDS));
      } finally {
         // destroy ends the process if the stop did not.
         server.destroy();
         if (configFile == null) {
            System.clearProperty(WsServerConsts.CONFIG_KEY);
         } else {
            System.setProperty(WsServerConsts.CONFIG_KEY, configFile);
         }
      }
   }

   private static String sign(PrivateKey key, String text) throws Exception {
      Signature s = Signature.getInstance("SHA256withRSA");
      s.initSign(key);
      s.update(text.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(s.sign());
   }

   private static void run(File dir, String... cmd) throws Exception {
      // Runs a command in the given folder with the test's own console and requires exit code 0.
      assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
   }

   /** {status code, body}; the server's certificate is its own. */
   private static String[] call(String url, String method, String authorization) throws Exception {
      SSLContext ssl = SSLContext.getInstance("TLS");
      // Both checks are empty and the hostname verifier returns true, so the connection accepts
      // whatever certificate and host name the server presents.
      ssl.init(null, new TrustManager[] { new X509TrustManager() {
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }

         public void checkClientTrusted(X509Certificate[] c, String a) {
         }

         public void checkServerTrusted(X509Certificate[] c, String a) {
         }
      } }, null);
      HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
      c.setSSLSocketFactory(ssl.getSocketFactory());
      c.setHostnameVerifier((h, s) -> true);
      c.setRequestMethod(method);
      c.setRequestProperty("Accept", "application/xml");
      c.setRequestProperty("Content-Type", "application/xml");
      if (authorization != null) {
         c.setRequestProperty("Authorization", authorization);
      }
      // A POST sends a small XML body, <x/>; setDoOutput must come before getOutputStream.
      if (method.equals("POST")) {
         c.setDoOutput(true);
         c.getOutputStream().write("<x/>".getBytes());
      }
      try {
         int code = c.getResponseCode();
         // Codes from 400 up have their body on the error stream, which can be null and is then
         // read as an empty body.
         InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? c.getInputStream() : c.getErrorStream();
         return new String[] { Integer.toString(code), in == null ? "" : new String(in.readAllBytes()) };
      } catch (java.io.IOException e) {
         // A failed connection gives an empty status with the exception text as body, which the
         // polling loop above treats as no answer yet.
         return new String[] { "" , e.toString() };
      }
   }
}
