package com.vmware.vide.utils.net;

import com.vmware.vide.utils.VIDEUtilPlugin;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * HTTP helpers that go through the proxy set in the Eclipse network preferences when the proxy
 * service is there.
 */
public class NetworkHelper {

   private static final int TIMEOUT = 30000;

   /**
    * Opens a connection to url, through the proxy that the Eclipse proxy service selects for it.
    */
   public static URLConnection getUrlConnection(String url) throws IOException {
      URL u = new URL(url);
      Proxy proxy = Proxy.NO_PROXY;
      VIDEUtilPlugin plugin = VIDEUtilPlugin.getDefault();
      IProxyService service = plugin == null ? null : plugin.getProxyService();
      if (service != null && service.isProxiesEnabled()) {
         try {
            IProxyData[] data = service.select(u.toURI());
            if (data.length > 0 && data[0].getHost() != null) {
               Proxy.Type type = IProxyData.SOCKS_PROXY_TYPE.equals(data[0].getType())
                     ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
               proxy = new Proxy(type, new InetSocketAddress(data[0].getHost(), data[0].getPort()));
            }
         } catch (Exception e) {
            // no usable proxy data: connect directly
         }
      }
      URLConnection connection = u.openConnection(proxy);
      // a test server's self-signed certificate is accepted when the environment asks for it, as
      // the repository client does
      if (connection instanceof HttpsURLConnection && Boolean.parseBoolean(System.getenv("VMWB_REPOSITORY_TRUST_ALL_SSL_CERTS"))) {
         try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] { new X509TrustManager() {
               public void checkClientTrusted(X509Certificate[] chain, String type) {
               }
               public void checkServerTrusted(X509Certificate[] chain, String type) {
               }
               public X509Certificate[] getAcceptedIssuers() {
                  return new X509Certificate[0];
               }
            } }, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
         } catch (GeneralSecurityException e) {
            throw new IOException(e);
         }
      }
      connection.setConnectTimeout(TIMEOUT);
      connection.setReadTimeout(TIMEOUT);
      return connection;
   }

   /**
    * GETs url and returns the body as text (UTF-8). An HTTP status of 400 and above throws.
    */
   public static String getFromURL(String url) throws IOException {
      URLConnection connection = getUrlConnection(url);
      try (InputStream in = openStream(connection)) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         in.transferTo(out);
         return new String(out.toByteArray(), StandardCharsets.UTF_8);
      }
   }

   /**
    * Returns null when url answers, else the exception that tells why not.
    */
   public static Exception checkURL(String url) {
      try {
         URLConnection connection = getUrlConnection(url);
         connection.connect();
         if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).getResponseCode();
            ((HttpURLConnection) connection).disconnect();
         }
         return null;
      } catch (Exception e) {
         return e;
      }
   }

   /**
    * Downloads url into the file named file, reporting the bytes read to monitor. Returns null on
    * success, else the error text; a cancelled download deletes the partial file.
    */
   public static String getFileFromURL(String url, String file, IProgressMonitor monitor) {
      boolean done = false;
      try (InputStream in = openStream(getUrlConnection(url));
           OutputStream out = new FileOutputStream(file)) {
         byte[] buffer = new byte[8192];
         int n;
         while ((n = in.read(buffer)) > 0) {
            if (monitor != null) {
               if (monitor.isCanceled()) {
                  return "Download of " + url + " cancelled.";
               }
               monitor.worked(n);
            }
            out.write(buffer, 0, n);
         }
         done = true;
         return null;
      } catch (Exception e) {
         return "Unable to download " + url + " to " + file + ": " + e.getMessage();
      } finally {
         if (!done) {
            new java.io.File(file).delete();
         }
      }
   }

   private static InputStream openStream(URLConnection connection) throws IOException {
      if (connection instanceof HttpURLConnection) {
         int code = ((HttpURLConnection) connection).getResponseCode();
         if (code >= 400) {
            throw new IOException("HTTP " + code + " from " + connection.getURL());
         }
      }
      return connection.getInputStream();
   }

   private NetworkHelper() {
   }
}
