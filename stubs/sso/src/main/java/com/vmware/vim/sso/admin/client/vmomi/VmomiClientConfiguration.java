/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only.
 */
package com.vmware.vim.sso.admin.client.vmomi;

import java.net.URI;
import java.security.KeyStore;

/**
 * Where the SSO admin service is and which certificates are trusted for it.
 */
public class VmomiClientConfiguration {
   private final URI serviceUri;
   private final SslConfiguration sslConfiguration;

   private VmomiClientConfiguration(URI serviceUri, SslConfiguration sslConfiguration) {
      this.serviceUri = serviceUri;
      this.sslConfiguration = sslConfiguration;
   }

   public URI getServiceUri() {
      return serviceUri;
   }

   public SslConfiguration getSslConfiguration() {
      return sslConfiguration;
   }

   public static class SslConfiguration {
      private final KeyStore trustStore;

      public SslConfiguration(Object hostnameVerifier, KeyStore trustStore, Object keyManager) {
         this.trustStore = trustStore;
      }

      public KeyStore getTrustStore() {
         return trustStore;
      }
   }

   public static class Builder {
      private final URI serviceUri;
      private SslConfiguration sslConfiguration;

      public Builder(URI serviceUri) {
         this.serviceUri = serviceUri;
      }

      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         this.sslConfiguration = sslConfiguration;
         return this;
      }

      public VmomiClientConfiguration createConfig() {
         return new VmomiClientConfiguration(serviceUri, sslConfiguration);
      }
   }
}
