/*
 * Serves a small admin protocol on a loopback port. run binds the ServerSocket, then handles
 * connections one after another, reading one trimmed line and writing one reply line; a shutdown
 * command also calls the IStopServerListener. stop is called from another thread: it sets the flag
 * and closes the socket, so a blocked accept throws and the loop ends.
 */
package com.vmware.vide.ws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on the loopback admin port for one-line commands (see WsServerAdminHelper) and answers
 * each with one line.
 */
public class WsServerAdminRunnable implements Runnable {
   private static final Logger logger = LoggerFactory.getLogger(WsServerAdminRunnable.class);

   public static final String SHUTDOWN_RESPONSE = "Shutting down";
   public static final String STATUS_RESPONSE = "Running";
   public static final String UNKNOWN_COMMAND_RESPONSE = "Unknown command";

   private final int adminPort;
   private final IStopServerListener listener;
   /**
    * Written by the run thread and read by stop from another thread, hence volatile; it stays null
    * if binding fails.
    */
   private volatile ServerSocket serverSocket;
   private volatile boolean stopped;

   public WsServerAdminRunnable(int adminPort, IStopServerListener listener) {
      this.adminPort = adminPort;
      this.listener = listener;
   }

   @Override
   public void run() {
      try {
         // Backlog 5; getByName(null) gives the loopback address, so only local clients can
         // connect.
         serverSocket = new ServerSocket(adminPort, 5, InetAddress.getByName(null));
      } catch (IOException e) {
         logger.error("Unable to listen on admin port {}", adminPort, e);
         return;
      }
      while (!stopped) {
         Socket socket = null;
         try {
            socket = serverSocket.accept();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                  socket.getInputStream()));
            PrintWriter writer = new PrintWriter(socket.getOutputStream());
            // A client that closes without sending a line yields null, which matches no command
            // and gets the unknown-command reply.
            String command = reader.readLine();
            if (command != null) {
               command = command.trim();
            }
            if (WsServerConsts.SHUTDOWN_COMMAND.equals(command)) {
               writer.println(SHUTDOWN_RESPONSE);
               // Flushed before onStop so the reply leaves before the listener starts shutting
               // down.
               writer.flush();
               listener.onStop();
            } else if (WsServerConsts.STATUS_COMMAND.equals(command)) {
               writer.println(STATUS_RESPONSE);
            } else {
               writer.println(UNKNOWN_COMMAND_RESPONSE);
            }
            writer.flush();
         } catch (IOException e) {
            // After stop, accept fails on the closed socket; that expected failure is not logged.
            if (!stopped) {
               logger.warn("Admin connection failed", e);
            }
         } finally {
            if (socket != null) {
               try {
                  socket.close();
               } catch (IOException e) {
               }
            }
         }
      }
   }

   /**
    * Closes the admin port; the listening thread then ends.
    */
   public void stop() {
      // The flag is set before the close so the loop sees it when accept throws.
      stopped = true;
      ServerSocket s = serverSocket;
      if (s != null) {
         try {
            s.close();
         } catch (IOException e) {
         }
      }
   }
}
