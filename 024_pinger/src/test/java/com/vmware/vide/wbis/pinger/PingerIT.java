package com.vmware.vide.wbis.pinger;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.sun.net.httpserver.HttpServer;

/** The pinger sends one request per active com.vmware bundle to the listener the setting names. */
public class PingerIT {

   @Test
   public void startPingsEachActiveVMwareBundleOnceWithinTheInterval() throws Exception {
      List<String> requests = Collections.synchronizedList(new ArrayList<>());
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", exchange -> {
         requests.add(exchange.getRequestURI().toString());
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
         pinger.stop();
         pinger.start();
         List<String> expected = new ArrayList<>();
         for (Bundle b : pinger.getBundleContext().getBundles()) {
            if (b.getSymbolicName().startsWith("com.vmware.") && b.getState() == Bundle.ACTIVE) {
               expected.add("/wbis/wbis.php?productId=" + b.getSymbolicName() + "&version=" + b.getVersion());
            }
         }
         Collections.sort(expected);
         // the timer's first run and a restart fall within the 24 hours: no new request
         Thread.sleep(1000);
         pinger.stop();
         pinger.start();
         Thread.sleep(1000);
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
}
