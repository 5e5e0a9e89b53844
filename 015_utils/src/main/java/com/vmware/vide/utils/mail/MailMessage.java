/*
 * Sends one email over SMTP using Apache Commons Net, with all message data fixed at construction.
 * Each call to send() opens a new connection and steps through the protocol in order: greeting,
 * login, sender, each recipient, DATA, then header and body, then the final reply. Any step the
 * server refuses ends with an IOException, and the connection is always closed afterwards.
 */
package com.vmware.vide.utils.mail;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.smtp.SimpleSMTPHeader;

public class MailMessage {

   private final String server;
   private final String sender;
   private final String[] recipients;
   private final String subject;
   private final String message;
   private final boolean isHtml;

   public MailMessage(final String server,
                      final String sender,
                      final String[] recipients,
                      final String subject,
                      final String message,
                      final boolean isHtml) {
      this.server = server;
      this.sender = sender;
      this.recipients = recipients;
      this.subject = subject;
      this.message = message;
      this.isHtml = isHtml;
   }

   /**
    * Joins the addresses with ";", so {"a@x","b@y"} gives "a@x;b@y". It reads index 0
    * unconditionally, so an empty array throws.
    */
   private String getToField(final String[] recipients) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(recipients[0]);

      for(int i = 1 ; i < recipients.length ; i++) {
         buffer.append(";");
         buffer.append(recipients[i]);
      }

      return buffer.toString();
   }

   public void send() throws IOException {
      SMTPClient client = new SMTPClient();
      // Timeout in milliseconds (5 seconds), limiting only how long the connection attempt may
      // take.
      client.setConnectTimeout(5000);

      try {
         client.connect(this.server);
         // connect() returns even when the server's greeting is a refusal, so the reply code is
         // checked here.
         if (!SMTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new IOException("SMTP Error: (" + client.getReplyCode() + ") " +
               client.getReplyString());
         }

         if (!client.login()) {
            throw new IOException("SMTP Error: Unable to log in");
         }

         if (!client.setSender(this.sender)) {
            throw new IOException("SMTP Error: Unable to set sender field");
         }

         for (String recipient : this.recipients) {
            if (!client.addRecipient(recipient)) {
               throw new IOException("SMTP Error: Unable to add recipient " + recipient);
            }
         }

         Writer writer = client.sendMessageData();
         if (writer == null) {
            throw new IOException("SMTP Error: DATA command failed");
         }

         SimpleSMTPHeader header =
            new SimpleSMTPHeader(this.sender, this.getToField(this.recipients), this.subject);
         if (this.isHtml) {
            header.addHeaderField("Content-Type", "text/html");
         }
         // The header is written before the body so that it forms the message's header block.
         writer.write(header.toString());
         writer.write(this.message);
         writer.close();

         // Closing the writer ends the DATA stream; only after that can the server's final reply
         // be read here.
         if (!client.completePendingCommand()) {
            throw new IOException("SMTP Error: Unable to complete mail message");
         }
      } finally {
         // Runs after success and after every thrown error, so the socket is released either way.
         if (client.isConnected()) {
            client.disconnect();
         }
      }
   }

}
