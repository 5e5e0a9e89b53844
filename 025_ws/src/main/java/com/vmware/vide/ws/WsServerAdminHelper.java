package com.vmware.vide.ws;

import com.vmware.vide.utils.properties.PropertyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Helper class to send commands to the WsServerAdmin application.
 */
public class WsServerAdminHelper {
   
   /**
    * Perform request to WsServerAdmin.
    * 
    * @param port admin port configured for the SDK target web service
    * @param command command to send
    * @throws IOException thrown on connection errors
    */
   public String getResponse(int port, String command) throws IOException {
      // connect to admin port on the local host and read a one-line response
      Socket socket = null;
      OutputStream stream = null;
      BufferedReader reader = null;

      String response = null;
      try {
         // getByName(null) gives the loopback address, so only a listener on this host is reached.
         socket = new Socket(InetAddress.getByName(null), port);
         stream = socket.getOutputStream();
         PrintWriter writer = new PrintWriter(stream);
         writer.println(command);
         writer.flush();
         reader = new BufferedReader(new InputStreamReader(
               socket.getInputStream()));
         // Only the first line is read. The result is null if the server closes without sending a
         // line.
         response = reader.readLine();
      } finally {
         if (reader != null) {
            reader.close();
         }
         if (stream != null) {
            stream.close();
         }
         if (socket != null) {
            socket.close();
         }
      }
      return response;
   }
   
   /**
    * Keep pinging shutdown port to ensure it has become available
    * 
    * @param port port to check
    * @param timeout number of seconds to timeout
    */
   public void waitForShutdown(int port, int timeout) {
      // The timeout is in seconds, with one connect attempt per second. With 30 this returns after
      // about 30 s at most, even if the port still accepts.
      for (int i = 0; i < timeout; i++) {
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
         }
         Socket socket = null;
         try {
            socket = new Socket(InetAddress.getByName(null), port);
         } catch (IOException e) {
            // A failed connect means the port no longer accepts, so the server is taken as
            // stopped.
            return;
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
    * Main entry point - sends the shutdown command and waits for the server to stop
    * @param args arguments
    */
   public static void main(String[] args) {
      // retrieve config file name if specified
      String config = System.getProperty(WsServerConsts.CONFIG_KEY);
      // Must read the same config as the server so that both use the same admin port.
      PropertyManager manager = PropertyManager.getInstance();
      manager.init(config != null ? new File(config) : null);

      // read port for admin shutdown
      int port = manager.getInt(WsServerConsts.ADMIN_PORT,
            WsServerConsts.DEFAULT_ADMIN_PORT);

      String response = null;
      WsServerAdminHelper helper = new WsServerAdminHelper();
      try {
         // send shutdown command
         response = helper.getResponse(port, WsServerConsts.SHUTDOWN_COMMAND);
      } catch (Exception e) {
         response = e.getMessage();
      } finally {
         System.out.println(response);
         // This waits only on an exact match with the server's reply text. Any other reply or
         // error returns at once.
         if ("Shutting down".equals(response)) {
            helper.waitForShutdown(port, 30);
         }
      }
   }
}
