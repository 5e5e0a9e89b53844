/*
 * Stands in for the SMTP mail server that 015_utils MailMessage sends to. Listens on localhost
 * only and keeps every message it accepts (envelope sender, recipients and the DATA text), printing
 * each one to standard output. Commands: HELO, EHLO, MAIL FROM, RCPT TO, DATA, RSET, NOOP, QUIT.
 *   java -jar smtp.jar [port]      (default 25, the port MailMessage connects to)
 */
package com.vmware.vide.stubs.smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmtpServer implements Runnable {

   /** One accepted message. */
   public static class Mail {
      public final String sender;
      public final List<String> recipients;
      public final String data;

      Mail(String sender, List<String> recipients, String data) {
         this.sender = sender;
         this.recipients = recipients;
         this.data = data;
      }
   }

   private final ServerSocket socket;
   private final List<Mail> mails = new CopyOnWriteArrayList<>();

   public SmtpServer(int port) throws IOException {
      socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
   }

   public int getPort() {
      return socket.getLocalPort();
   }

   public List<Mail> getMails() {
      return mails;
   }

   /** Serves connections on a daemon thread until close(). */
   public SmtpServer start() {
      Thread t = new Thread(this, "smtp-stub");
      t.setDaemon(true);
      t.start();
      return this;
   }

   public void close() throws IOException {
      socket.close();
   }

   @Override
   public void run() {
      while (!socket.isClosed()) {
         try (Socket s = socket.accept()) {
            session(s);
         } catch (IOException e) {
            // closed, or the client went away: wait for the next one
         }
      }
   }

   private void session(Socket s) throws IOException {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
      reply(out, "220 localhost SMTP stand-in ready");
      String sender = null;
      List<String> recipients = new ArrayList<>();
      String line;
      while ((line = in.readLine()) != null) {
         String cmd = line.toUpperCase();
         if (cmd.startsWith("HELO") || cmd.startsWith("EHLO")) {
            reply(out, "250 localhost");
         } else if (cmd.startsWith("MAIL FROM:")) {
            sender = address(line);
            recipients.clear();
            reply(out, "250 OK");
         } else if (cmd.startsWith("RCPT TO:")) {
            if (sender == null) {
               reply(out, "503 MAIL first");
            } else {
               recipients.add(address(line));
               reply(out, "250 OK");
            }
         } else if (cmd.equals("DATA")) {
            if (recipients.isEmpty()) {
               reply(out, "503 RCPT first");
               continue;
            }
            reply(out, "354 End data with <CR><LF>.<CR><LF>");
            StringBuilder data = new StringBuilder();
            while ((line = in.readLine()) != null && !line.equals(".")) {
               // a leading dot of a data line is doubled by the client
               data.append(line.startsWith("..") ? line.substring(1) : line).append('\n');
            }
            Mail mail = new Mail(sender, new ArrayList<>(recipients), data.toString());
            mails.add(mail);
            System.out.println("MAIL FROM " + mail.sender + " TO " + mail.recipients + "\n" + mail.data);
            sender = null;
            recipients.clear();
            reply(out, "250 OK: queued");
         } else if (cmd.equals("RSET")) {
            sender = null;
            recipients.clear();
            reply(out, "250 OK");
         } else if (cmd.equals("NOOP")) {
            reply(out, "250 OK");
         } else if (cmd.equals("QUIT")) {
            reply(out, "221 Bye");
            return;
         } else {
            reply(out, "502 Command not implemented");
         }
      }
   }

   private static String address(String line) {
      String a = line.substring(line.indexOf(':') + 1).trim();
      return a.startsWith("<") && a.endsWith(">") ? a.substring(1, a.length() - 1) : a;
   }

   private static void reply(PrintWriter out, String text) {
      out.print(text + "\r\n");
      out.flush();
   }

   public static void main(String[] args) throws IOException {
      SmtpServer server = new SmtpServer(args.length > 0 ? Integer.parseInt(args[0]) : 25);
      System.out.println("SMTP stand-in listening on localhost:" + server.getPort());
      server.run();
   }
}
