/*
 * Two integration tests run inside the framework against the pinger bundle's Activator. Each test
 * starts a local com.sun HttpServer and points Activator.URL_PROPERTY at a target. It then clears
 * the Activator's static activities map by reflection and restarts the bundle, so start runs again
 * with an empty record and the new setting. The first test compares the request URIs the server
 * receives with URIs built from the active bundles. The second configures the Eclipse proxy
 * service with credentials and asks the default Authenticator for them. Each finally block
 * restores the property, proxy settings and servers it changed.
 */
package com.vmware.vide.wbis.pinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import com.sun.net.httpserver.HttpServer;

/** The pinger sends one request per active com.vmware bundle to the listener the setting names. */
public class PingerIT {

   @Test
   public void startPingsEachActiveVMwareBundleOnceWithinTheInterval() throws Exception {
      // The handler runs on the server's threads while the test thread reads the list, hence the
      // synchronized wrapper.
      List<String> requests = Collections.synchronizedList(new ArrayList<>());
      // Port 0 lets the system pick a free port; the port actually used is read back from
      // getAddress() when building the URL below.
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", exchange -> {
         requests.add(exchange.getRequestURI().toString());
         // A length of -1 sends the 200 with no body.
         exchange.sendResponseHeaders(200, -1);
         exchange.close();
      });
      server.start();
      String old = System.getProperty(Activator.URL_PROPERTY);
      System.setProperty(Activator.URL_PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/wbis/");
      try {
         // forget what this run sent before, to whatever the setting named then
         Field sent = Activator.class.getDeclaredField("activities");
         sent.setAccessible(true);
         ((Map<?, ?>) sent.get(null)).clear();
         Bundle pinger = FrameworkUtil.getBundle(Activator.class);
         // Stopping and starting makes the Activator's start run again, now reading the URL set
         // above.
         pinger.stop();
         pinger.start();
         List<String> expected = new ArrayList<>();
         for (Bundle b : pinger.getBundleContext().getBundles()) {
            if (b.getSymbolicName().startsWith("com.vmware.") && b.getState() == Bundle.ACTIVE) {
               // For example, an active bundle com.vmware.vide.ws at version 1.0.0 expects
               // /wbis/wbis.php?productId=com.vmware.vide.ws&version=1.0.0, which is the setting's
               // path followed by wbis.php.
               expected.add("/wbis/wbis.php?productId=" + b.getSymbolicName() + "&version=" + b.getVersion());
            }
         }
         // Requests arrive in no fixed order, so both lists are sorted before comparing; a second
         // request for any bundle would leave an extra entry and fail the test.
         Collections.sort(expected);
         // the timer's first run and a restart fall within the 24 hours: no new request
         Thread.sleep(1000);
         pinger.stop();
         pinger.start();
         Thread.sleep(1000);
         // The copy is taken after the second wait, so requests made after the restart are counted
         // too.
         List<String> got = new ArrayList<>(requests);
         Collections.sort(got);
         assertEquals(expected, got);
      } finally {
         if (old == null) {
            System.clearProperty(Activator.URL_PROPERTY);
         } else {
            System.setProperty(Activator.URL_PROPERTY, old);
         }
         server.stop(0);
      }
   }

   @Test
   public void proxyCredentialsAreGivenToTheProxyOnly() throws Exception {
      HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      proxy.createContext("/", exchange -> {
         exchange.sendResponseHeaders(200, -1);
         exchange.close();
      });
      proxy.start();
      Bundle pinger = FrameworkUtil.getBundle(Activator.class);
      BundleContext context = pinger.getBundleContext();
      IProxyService proxies = context.getService(context.getServiceReference(IProxyService.class));
      boolean enabled = proxies.isProxiesEnabled();
      boolean system = proxies.isSystemProxiesEnabled();
      String[] nonProxied = proxies.getNonProxiedHosts();
      IProxyData http = proxies.getProxyData(IProxyData.HTTP_PROXY_TYPE);
      String old = System.getProperty(Activator.URL_PROPERTY);
      // The setting names port 1 on localhost, the same host and port the authentication queries
      // below give as the requesting site.
      System.setProperty(Activator.URL_PROPERTY, "http://localhost:1/wbis/");
      try {
         http.setHost("localhost");
         http.setPort(proxy.getAddress().getPort());
         http.setUserid("pxuser");
         http.setPassword("pxpass");
         // System proxies are turned off and no host is exempt, so the manual HTTP entry with user
         // and password is the one in force.
         proxies.setSystemProxiesEnabled(false);
         proxies.setProxiesEnabled(true);
         proxies.setNonProxiedHosts(new String[0]);
         proxies.setProxyData(new IProxyData[] { http });
         Field sent = Activator.class.getDeclaredField("activities");
         sent.setAccessible(true);
         ((Map<?, ?>) sent.get(null)).clear();
         pinger.stop();
         // Restarting the bundle makes its start run with this proxy configuration in place.
         pinger.start();
         URL site = new URL("http://localhost:1/");
         // A PROXY request for localhost port 1 must get credentials from the default
         // Authenticator, while the same request typed SERVER must get null.
         assertNotNull(Authenticator.requestPasswordAuthentication("localhost", null, 1, "http", "proxy", "basic", site,
               Authenticator.RequestorType.PROXY));
         assertNull(Authenticator.requestPasswordAuthentication("localhost", null, 1, "http", "site", "basic", site,
               Authenticator.RequestorType.SERVER));
      } finally {
         http.setHost(null);
         http.setUserid(null);
         http.setPassword(null);
         proxies.setProxyData(new IProxyData[] { http });
         proxies.setNonProxiedHosts(nonProxied);
         proxies.setProxiesEnabled(enabled);
         proxies.setSystemProxiesEnabled(system);
         // Drops whatever default Authenticator the restart installed, so later tests in this JVM
         // do not inherit it.
         Authenticator.setDefault(null);
         if (old == null) {
            System.clearProperty(Activator.URL_PROPERTY);
         } else {
            System.setProperty(Activator.URL_PROPERTY, old);
         }
         proxy.stop(0);
      }
   }
}
