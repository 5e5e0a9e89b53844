/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only.
 */
package com.vmware.vim.sso.client;

/**
 * A verified token: its subject, validity and XML text.
 */
public class SamlToken {
   private final String xml;
   private final String subject;
   private final long notBefore;
   private final long notOnOrAfter;

   public SamlToken(String xml, String subject, long notBefore, long notOnOrAfter) {
      this.xml = xml;
      this.subject = subject;
      this.notBefore = notBefore;
      this.notOnOrAfter = notOnOrAfter;
   }

   public String toXml() {
      return xml;
   }

   public String getSubject() {
      return subject;
   }

   public long getNotBefore() {
      return notBefore;
   }

   public long getNotOnOrAfter() {
      return notOnOrAfter;
   }
}
