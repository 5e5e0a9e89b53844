/*
 * Sends one mail through MailMessage to an SMTP server that the test starts on localhost port 25,
 * then checks what the server recorded: the envelope sender and recipients, the From, To and
 * Subject headers, and the body. When port 25 cannot be bound, the test is skipped rather than
 * failed.
 */
package com.vmware.vide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.stubs.smtp.SmtpServer;
import com.vmware.vide.utils.mail.MailMessage;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

/** Mail goes to the SMTP stand-in on localhost:25, the port MailMessage uses. */
public class MailMessageTest {

   @Test
   public void mailArrivesWithSenderRecipientsSubjectAndBody() throws Exception {
      SmtpServer server;
      try {
         server = new SmtpServer(25).start();
      } catch (IOException e) {
         // assumeNoException ends the test as skipped; the return is there only because the
         // compiler would otherwise see server as unassigned.
         Assume.assumeNoException("port 25 on localhost is needed (root, no other mail server)", e);
         return;
      }
      try {
         new MailMessage("localhost", "wb@example.com", new String[] { "a@example.com", "b@example.com" },
               "Build done", "All 3 targets built.\n.hidden line\n", false).send();
         assertEquals(1, server.getMails().size());
         SmtpServer.Mail mail = server.getMails().get(0);
         assertEquals("wb@example.com", mail.sender);
         assertEquals(Arrays.asList("a@example.com", "b@example.com"), mail.recipients);
         assertTrue(mail.data, mail.data.contains("From: wb@example.com\n"));
         assertTrue(mail.data, mail.data.contains("To: a@example.com;b@example.com\n"));
         assertTrue(mail.data, mail.data.contains("Subject: Build done\n"));
         // The body's line that starts with a dot must arrive unchanged after the blank line that
         // ends the headers.
         assertTrue(mail.data, mail.data.endsWith("\n\nAll 3 targets built.\n.hidden line\n"));
      } finally {
         // Closing in finally frees port 25 even when an assertion fails.
         server.close();
      }
   }
}
