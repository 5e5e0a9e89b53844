/*
 * Starts a WsServerAdminRunnable on its own thread and talks to it through WsServerAdminHelper. It
 * checks the status, unknown-command and shutdown replies, and that shutdown reaches the stop
 * listener.
 */
package com.vmware.vide.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The admin protocol the clients (WsServerAdmin, WsServerAdminHelper, vmwb-lbcli server) speak:
 * one command line, one reply line.
 */
public class WsServerAdminRunnableTest {

   @Test
   public void answersStatusUnknownAndShutdown() throws Exception {
      int port;
      // Opening and closing a socket on port 0 yields a port that was free a moment ago, for the
      // admin listener to bind.
      try (ServerSocket s = new ServerSocket(0)) {
         port = s.getLocalPort();
      }
      CountDownLatch stopped = new CountDownLatch(1);
      WsServerAdminRunnable admin = new WsServerAdminRunnable(port, stopped::countDown);
      new Thread(admin).start();
      WsServerAdminHelper helper = new WsServerAdminHelper();
      try {
         String status = null;
         // Up to 50 tries 100 ms apart, about 5 seconds, while the thread binds; refused
         // connections are retried.
         for (int i = 0; i < 50 && status == null; i++) {
            try {
               status = helper.getResponse(port, WsServerConsts.STATUS_COMMAND);
            } catch (java.net.ConnectException e) {
               Thread.sleep(100);
            }
         }
         assertEquals("Running", status);
         assertEquals("Unknown command", helper.getResponse(port, "reboot"));
         assertEquals("Shutting down", helper.getResponse(port, WsServerConsts.SHUTDOWN_COMMAND));
         assertTrue(stopped.await(5, TimeUnit.SECONDS));
      } finally {
         // Closes the admin port so the listening thread ends even when an assertion fails.
         admin.stop();
      }
   }
}
