/*
 * Serves a minimal HTTP endpoint on the loopback interface for tests. A daemon thread accepts one
 * connection at a time, reads the request line, skips the headers up to the blank line, replies
 * 200 with a two-byte body and then queues the request line. Tests take the lines in arrival order
 * through next, and close ends the loop.
 */
package com.vmware.vide.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test listener on localhost that answers every HTTP request with 200 and keeps its request line
 * (e.g. "GET /workbench/x.php?... HTTP/1.1").
 */
public class LocalHttpListener implements AutoCloseable {

   private final ServerSocket socket;
   private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

   public LocalHttpListener(int port) throws IOException {
      // A backlog of 50, bound only to the loopback address, so no other host can connect.
      socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      Thread t = new Thread(() -> {
         while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
               BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
               String first = in.readLine();
               String line;
               // Headers are read only to reach the blank line that ends them; their content is
               // not kept.
               while ((line = in.readLine()) != null && !line.isEmpty()) {
                  // headers
               }
               OutputStream out = s.getOutputStream();
               out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK".getBytes());
               out.flush();
               // The line is queued only after the reply is flushed, so a caller that receives it
               // knows the client has been answered.
               requests.add(first);
            } catch (IOException e) {
               // closed
            }
         }
      }, "http-listener");
      // A daemon thread, so a test that never calls close does not keep the JVM running.
      t.setDaemon(true);
      t.start();
   }

   /** The next request line, or null after timeoutSeconds. */
   public String next(int timeoutSeconds) throws InterruptedException {
      return requests.poll(timeoutSeconds, TimeUnit.SECONDS);
   }

   @Override
   public void close() throws IOException {
      // Closing makes a pending accept throw, the catch absorbs it, and the loop condition then
      // ends the thread.
      socket.close();
   }
}
