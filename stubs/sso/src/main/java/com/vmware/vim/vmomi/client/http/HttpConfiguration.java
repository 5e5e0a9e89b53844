/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only. See LookupData for the
 * data a stand-in lookup service URI points at.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

/**
 * Connection settings of a client: the trust store for the server certificates.
 */
public class HttpConfiguration {
   private KeyStore trustStore;

   public static class Factory {
      public static HttpConfiguration newInstance() {
         return new HttpConfiguration();
      }
   }

   public KeyStore getTrustStore() {
      return trustStore;
   }

   public void setTrustStore(KeyStore trustStore) {
      this.trustStore = trustStore;
   }
}
